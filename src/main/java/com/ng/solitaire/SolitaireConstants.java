package com.ng.solitaire;

/**
 * Shared by the solitaire classes; GameView implements it and uses no member yet.
 */
public interface SolitaireConstants {
}
