package ru.alrivio.launcher.utils;

/**
 * Declares no fields or methods; its only member is the implicit constructor.
 */
public final class UtilityHolderF {}
