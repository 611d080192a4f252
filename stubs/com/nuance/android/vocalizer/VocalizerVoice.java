/*
 * Stand-in for outside code that no registry serves: a voice of the proprietary Nuance Vocalizer
 * speech SDK. It only carries a voice name and a language; the stand-in VocalizerEngine has no
 * voices, so none are ever handed out.
 */
package com.nuance.android.vocalizer;

public class VocalizerVoice {
    private final String voiceName;
    private final String language;

    public VocalizerVoice(String voiceName, String language) {
        this.voiceName = voiceName;
        this.language = language;
    }

    public String getVoiceName() {
        return voiceName;
    }

    public String getLanguage() {
        return language;
    }
}
