/*
 * Declares an empty final class; it holds no fields or methods.
 */
package ru.alrivio.launcher.utils;

public final class UtilityHolderB {}
