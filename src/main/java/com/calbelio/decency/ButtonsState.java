/*
 * Declares three visibility states: none, left shown, right shown.
 */
package com.calbelio.decency;

enum ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE;
}
