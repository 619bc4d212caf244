package com.minozo.argos;

/**
 * Receives every alert created through Argos.
 */
public interface IArgosListener {

    public void onAlert(Alert alert);
}
