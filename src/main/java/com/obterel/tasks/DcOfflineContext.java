/*
 * Singleton that, when built, settles the application locale from the forceLocale system property,
 * else the JVM default, else US English. It then derives the firmware default language and loads
 * LocalisedTextBundle for that locale. It also returns a fixed device descriptor and passes
 * devices on to DcDesktopDatabase.
 */
package com.obterel.tasks;

import com.obterel.dc.DcEquipmentBase;
import com.obterel.dc.DcLanguage;
import com.obterel.dc.DcModel;
import com.obterel.dc.DcSerialNumber;
import com.obterel.dc.DcVersion;

import java.util.Locale;
import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DcOfflineContext {

    // Set before the singleton, whose constructor logs through it.
    private static final Logger Log = LoggerFactory.getLogger(DcToolContext.class);

    private static final DcOfflineContext singleton = new DcOfflineContext();


    @NotNull
    private final Locale currentLocale;
    @NotNull
    private final ResourceBundle localisedTextBundle;
    @NotNull
    private final DcLanguage firmwareDefaultLanguage;
    private DcEquipmentBase DcInfo;

    @NotNull
    public static DcOfflineContext getInstance() {
        return singleton;
    }

    private DcOfflineContext() {
        Locale l = null;
        String forceLocaleTag = System.getProperty("forceLocale");
        // Locale.forLanguageTag never returns null, so once the property is set the default branch
        // is skipped even for a malformed tag, which yields an undetermined locale.
        if (forceLocaleTag != null)
            l = Locale.forLanguageTag(forceLocaleTag);

        if (l == null) {
            l = Locale.getDefault();
            if (l == null) {
                Log.info("Default locale not defined. Assuming en-US");
                l = Locale.US;
            }
        } else {
            Log.info("Application uses locale {}. Remove forceLocale=<langTag> from production builds.", l.toLanguageTag());
        }
        currentLocale = l;
        firmwareDefaultLanguage = DcLanguage.getLanguageForLocale(l);

        // ResourceBundle.getBundle throws MissingResourceException when no bundle matches, which
        // stops creation of the singleton and so the initialisation of this class.
        localisedTextBundle = ResourceBundle.getBundle("LocalisedTextBundle", currentLocale);

    }

    /**
     * Ritorna un descrittore fisso di prova; il serial number passato non viene usato
     */
    public DcEquipmentBase getDcDescriptor(String sn) {
        return new DcEquipmentBase(
                DcModel.IX3M_2_GPS_TECH,
                DcVersion.decode("50109016"),
                DcSerialNumber.decode(50285L),
                DcLanguage.English);
    }


    /**
     * Registra il device passato nel database locale
     */
    public void SetDeviceData(DcEquipmentBase deviceData) {
        // The lock is this context, so only calls made through this method run one at a time;
        // other callers of addDevice are not held back.
        synchronized (this) {
            DcDesktopDatabase.getInstance().addDevice(deviceData);
        }
    }
}
