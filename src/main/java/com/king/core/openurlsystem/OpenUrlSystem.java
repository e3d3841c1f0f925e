package com.king.core.openurlsystem;

/**
 * The engine's system for opening URLs; an instance is kept by its owner while the game runs.
 */
public class OpenUrlSystem {
}
