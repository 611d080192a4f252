package es.cylatro.android.lib.accessibility.braille;

// Declares the existing Java Parcelable BrailleKeys for use in AIDL interfaces.
parcelable BrailleKeys;
