package com.solbenor.plugins;

// Account kinds a login can be linked to; the name is what the game receives.
public enum AuthBindType {
    google,
    line
}
