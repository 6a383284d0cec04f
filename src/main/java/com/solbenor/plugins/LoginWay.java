package com.solbenor.plugins;

// How a login was started; the name is what the game receives.
public enum LoginWay {
    AutoLogin,
    Guest,
    Google,
    Line
}
