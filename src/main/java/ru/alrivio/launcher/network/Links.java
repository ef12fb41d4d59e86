package ru.alrivio.launcher.network;

import com.google.gson.annotations.SerializedName;

import app.build.BuildConfig;

/**
 * Класс, содержащий адреса для скачивания файлов, ссылки проекта и коды версий.
 */
public class Links {

    /**
     * The default holds only when the key is absent. An explicit null in the JSON stores null, and
     * unboxing the getter's result then throws.
     */
    @SerializedName("clientVersionCode")
    private Integer targetClientVersion = BuildConfig.VERSION_CODE;

    @SerializedName("storeMinVersionCode")
    private Integer storeMinVersionCode = 0;

    /**
     * Initialized from storeMinVersionCode at construction, so it defaults to 0. A
     * storeMinVersionCode from the JSON does not carry over here.
     */
    @SerializedName("rustoreMinVersionCode")
    private Integer rustoreMinVersionCode = storeMinVersionCode;

    public final Integer getTargetClientVersion() { return targetClientVersion; }
    public final Integer getStoreMinVersionCode() { return storeMinVersionCode; }
    public final Integer getRustoreMinVersionCode() { return rustoreMinVersionCode; }

    /**
     * Адрес, по которому осуществляется запрос с информацией о файлах для скачивания
     */
    @SerializedName("URL_GAME_FILES_0")
    private String URL_GAME_FILES_0;

    /**
     * Returns null when the key is missing. This holds for every URL getter below.
     */
    final public String getUrlFiles() {
        return URL_GAME_FILES_0;
    }

    @SerializedName("URL_GAME_FILES_1")
    private String URL_GAME_FILES_1;

    final public String getUrlFiles1() {
        return URL_GAME_FILES_1;
    }

    @SerializedName("URL_GAME_FILES_DATA")
    private String URL_GAME_FILES_DATA;

    final public String getUrlFilesData() {
        return URL_GAME_FILES_DATA;
    }

    /**
     * Адрес для загрузки клиента
     */
    @SerializedName("URL_CLIENT")
    private String URL_CLIENT;

    /**
     * Адрес, по которому осуществляется запрос на получение информации о серверах
     */
    @SerializedName("URL_SERVERS")
    private String URL_SERVERS;

    /**
     * Адрес с последними новостями
     */
    @SerializedName("URL_NEWS")
    private String URL_NEWS;

    /**
     * Ссылка на помощь
     */
    @SerializedName("URL_HELP")
    private String URL_HELP;

    /**
     * Официальный сайт проекта
     */
    @SerializedName("URL_SITE")
    public String URL_SITE;

    final public String getUrlNews() {
        return URL_NEWS;
    }

    final public String getUrlServers() {
        return URL_SERVERS;
    }

    final public String getUrlClient() {
        return URL_CLIENT;
    }

    final public String getUrlHelp() {
        return URL_HELP;
    }

    /**
     * Ссылка на YouTube
     */
    @SerializedName("URL_YOUTUBE")
    private String URL_YOUTUBE;

    final public String getUrlYoutube() {
        return URL_YOUTUBE;
    }

    /**
     * Ссылка на группу ВКонтакте
     */
    @SerializedName("URL_VK")
    private String URL_VK;

    final public String getUrlVKontakte() {
        return URL_VK;
    }

    /**
     * Ссылка на discord
     */
    @SerializedName("URL_DISCORD")
    private String URL_DISCORD;

    final public String getUrlDiscord() {
        return URL_DISCORD;
    }


    final public String getUrlTelegram() {
        return URL_TELEGRAM;
    }

    @SerializedName("URL_TELEGRAM")
    private String URL_TELEGRAM;

    /**
     * Ссылка на Forum
     */
    @SerializedName("URL_FORUM")
    private String URL_FORUM;

    final public String getUrlForum() {
        return URL_FORUM;
    }

    /**
     * Страница пожертвования
     */
    @SerializedName("URL_DONATE")
    private String URL_DONATE;

    final public String getUrlDonate() {
        return URL_DONATE;
    }

    /**
     * Страница поддержки
     */
    @SerializedName("URL_TECH_SUPPORT")
    public String URL_TECH_SUPPORT;
}
