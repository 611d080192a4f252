package es.cylatro.android.lib.accessibility.braille;

// Declares the existing Java Parcelable BrailleMessage for use in AIDL interfaces.
parcelable BrailleMessage;
