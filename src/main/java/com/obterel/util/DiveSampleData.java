package com.obterel.util;

/** One sample of a dive's legacy XML file; fields are named as its tags. */
public class DiveSampleData {
    public int vbatCV, runtimeS, depthDm, temperatureDc;
    public int activeAlgorithm, buhlGfHigh, buhlGfLow, vpmR0, modeOCSCRCCRGauge;
    public int firstStopDepth, firstStopTime, NDLOrTTS, CNS, reserved2;
}
