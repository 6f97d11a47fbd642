/*
 * Maps string keys and device models to bundled PNG resources and hands out JavaFX Images for
 * them, creating each descriptor's Image on first request and reusing it after that. Two static
 * tables are filled when the class loads. The first is keyed by a "dc." or "tx." prefix plus a
 * bootloader's string form, or by a bare name such as an icon id; the second is keyed by the
 * string form of a DcModel. Lookups for unknown keys return null and do not fall back; the generic
 * "dc" and "tx" entries are returned only when a caller asks for those exact ids. getImageView
 * builds a new view on every call, over the shared cached Image.
 */
package com.obterel.gui;

import com.obterel.dc.DcBootloader;
import com.obterel.dc.DcModel;

import java.util.HashMap;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class DcImageLoader {

    /**
     * Pairs a lookup key with a resolved resource URL and holds the Image built from that URL once
     * it is first requested.
     */
    private static class ImageDescriptor {

        protected final String id;
        protected final String url;
        private Image cachedImage;


        private ImageDescriptor(String id, String resourcePath) {
            this.id = id;
            // Runs during static initialisation, so a resource path that is not on the classpath
            // makes getResource return null; the resulting NullPointerException then stops the
            // class from initialising and makes every lookup here unusable.
            this.url = DcImageLoader.class.getResource(resourcePath).toExternalForm();
            this.cachedImage = null;
        }

        // lazily loads the image in background on first request
        @NotNull
        private Image getCachedImage() {
            // Locking on the descriptor means concurrent first calls create a single Image. The
            // second constructor argument starts background loading, so the returned Image may not
            // hold pixels yet; it reports progress and errors through its own properties.
            synchronized (this) {
                if (cachedImage == null) {
                    cachedImage = new Image(url, true);
                }
            }
            return cachedImage;
        }
    }


    // system derived image descriptors
    private static final HashMap<String, ImageDescriptor> images = new HashMap<>();
    static {
        // Keys here must match the strings that callers and getImageForBootloader build: "dc." or
        // "tx." followed by the bootloader's string form, the bare "dc" and "tx" fallbacks, or
        // icon names.
        for (ImageDescriptor image : new ImageDescriptor[] {
            new ImageDescriptor("dc." + DcBootloader.IX3M,          "/gui/images/dc-ix3mgps.png"),
            new ImageDescriptor("dc." + DcBootloader.IX3M_PRO,      "/gui/images/dc-ix3mpro.png"),
            new ImageDescriptor("dc." + DcBootloader.IDIVE,         "/gui/images/dc-idive2.png"),
            new ImageDescriptor("dc." + DcBootloader.IDIVE_HD,      "/gui/images/dc-idivecolor.png"),
            new ImageDescriptor("dc." + DcBootloader.IX3M_2021,     "/gui/images/iX3M-2021-Gps.png"),
            new ImageDescriptor("dc." + DcBootloader.IX3M_2021_PRO, "/gui/images/iX3M-2021-pro.png"),
            new ImageDescriptor("dc." + DcBootloader.IX3M_2,        "/gui/images/iX3M-2.png"),
            new ImageDescriptor("dc." + DcBootloader.IX3M_2_PRO,    "/gui/images/iX3M-2-pro.png"),
            new ImageDescriptor("dc",                               "/gui/images/dc-unknown.png"),
            new ImageDescriptor("tx." + DcBootloader.WPT,           "/gui/images/wpt-v1.png"),
            new ImageDescriptor("tx",                               "/gui/images/wpt-unknown.png"),
            new ImageDescriptor("icon.error",                       "/gui/images/icon-error.png"),
            new ImageDescriptor("icon.notice",                      "/gui/images/icon-notice.png"),
            new ImageDescriptor("icon.ok",                          "/gui/images/icon-ok.png"),
            new ImageDescriptor("icon.warning",                     "/gui/images/icon-warning.png"),
            new ImageDescriptor("inline.info.18",                   "/gui/images/inline-info-18px.png"),
            new ImageDescriptor("inline.notice.18",                 "/gui/images/inline-notice-18px.png"),
            new ImageDescriptor("icon.code.ok",                     "/gui/images/icon-code-ok-18px.png"),
            new ImageDescriptor("icon.code.ko",                     "/gui/images/icon-code-ko-18px.png"),
        }) {
            // A duplicate id would replace the earlier entry, so the last descriptor listed for a
            // key wins.
            images.put(image.id, image);
        }
    }

    // model derived image descriptors
    private static final HashMap<String, ImageDescriptor> modelImages = new HashMap<>();
    static {
        // Many models point at the same PNG, but each has its own descriptor, so the same file is
        // loaded into a separate Image for each model key on first use.
        for (ImageDescriptor image : new ImageDescriptor[] {
            new ImageDescriptor(DcModel.IX3M_GPS_PRO.toString(),        "/gui/images/dc-ix3mgps.png"),
            new ImageDescriptor(DcModel.IX3M_GPS_EASY.toString(),       "/gui/images/dc-ix3mgps.png"),
            new ImageDescriptor(DcModel.IX3M_GPS_DEEP.toString(),       "/gui/images/dc-ix3mgps.png"),
            new ImageDescriptor(DcModel.IX3M_GPS_TECH.toString(),       "/gui/images/dc-ix3mgps.png"),
            new ImageDescriptor(DcModel.IX3M_GPS_REB.toString(),        "/gui/images/dc-ix3mgps.png"),
            new ImageDescriptor(DcModel.IX3M_GPS_FANCY.toString(),      "/gui/images/dc-ix3mgps.png"),
            new ImageDescriptor(DcModel.IX3M_PRO_FANCY.toString(),      "/gui/images/dc-ix3mpro.png"),
            new ImageDescriptor(DcModel.IX3M_PRO_EASY.toString(),       "/gui/images/dc-ix3mpro.png"),
            new ImageDescriptor(DcModel.IX3M_PRO_PRO.toString(),        "/gui/images/dc-ix3mpro.png"),
            new ImageDescriptor(DcModel.IX3M_PRO_DEEP.toString(),       "/gui/images/dc-ix3mpro.png"),
            new ImageDescriptor(DcModel.IX3M_PRO_TECH.toString(),       "/gui/images/dc-ix3mpro.png"),
            new ImageDescriptor(DcModel.IX3M_PRO_REB.toString(),        "/gui/images/dc-ix3mpro.png"),
            new ImageDescriptor(DcModel.IDIVE_FREE.toString(),          "/gui/images/dc-idive2.png"),
            new ImageDescriptor(DcModel.IDIVE_FANCY.toString(),         "/gui/images/dc-idive2.png"),
            new ImageDescriptor(DcModel.IDIVE_EASY.toString(),          "/gui/images/dc-idive2.png"),
            new ImageDescriptor(DcModel.IDIVE_PRO.toString(),           "/gui/images/dc-idive2.png"),
            new ImageDescriptor(DcModel.IDIVE_DEEP.toString(),          "/gui/images/dc-idive2.png"),
            new ImageDescriptor(DcModel.IDIVE_TECH.toString(),          "/gui/images/dc-idive2.png"),
            new ImageDescriptor(DcModel.IDIVE_REB.toString(),           "/gui/images/dc-idive2.png"),
            new ImageDescriptor(DcModel.IDIVEHD_FREE.toString(),        "/gui/images/dc-idivecolor.png"),
            new ImageDescriptor(DcModel.IDIVEHD_FANCY.toString(),       "/gui/images/dc-idivecolor.png"),
            new ImageDescriptor(DcModel.IDIVEHD_EASY.toString(),        "/gui/images/dc-idivecolor.png"),
            new ImageDescriptor(DcModel.IDIVEHD_PRO.toString(),         "/gui/images/dc-idivecolor.png"),
            new ImageDescriptor(DcModel.IDIVEHD_DEEP.toString(),        "/gui/images/dc-idivecolor.png"),
            new ImageDescriptor(DcModel.IDIVEHD_TECH.toString(),        "/gui/images/dc-idivecolor.png"),
            new ImageDescriptor(DcModel.IDIVEHD_REB.toString(),         "/gui/images/dc-idivecolor.png"),
            new ImageDescriptor(DcModel.IX3M_2021_GPS_FANCY.toString(), "/gui/images/iX3M-2021-Gps.png"),
            new ImageDescriptor(DcModel.IX3M_2021_GPS_EASY.toString(),  "/gui/images/iX3M-2021-Gps.png"),
            new ImageDescriptor(DcModel.IX3M_2021_GPS_PRO.toString(),   "/gui/images/iX3M-2021-Gps.png"),
            new ImageDescriptor(DcModel.IX3M_2021_GPS_DEEP.toString(),  "/gui/images/iX3M-2021-Gps.png"),
            new ImageDescriptor(DcModel.IX3M_2021_GPS_TECH.toString(),  "/gui/images/iX3M-2021-Gps.png"),
            new ImageDescriptor(DcModel.IX3M_2021_GPS_REB.toString(),   "/gui/images/iX3M-2021-Gps.png"),
            new ImageDescriptor(DcModel.IX3M_2021_PRO_FANCY.toString(), "/gui/images/iX3M-2021-pro.png"),
            new ImageDescriptor(DcModel.IX3M_2021_PRO_EASY.toString(),  "/gui/images/iX3M-2021-pro.png"),
            new ImageDescriptor(DcModel.IX3M_2021_PRO_PRO.toString(),   "/gui/images/iX3M-2021-pro.png"),
            new ImageDescriptor(DcModel.IX3M_2021_PRO_DEEP.toString(),  "/gui/images/iX3M-2021-pro.png"),
            new ImageDescriptor(DcModel.IX3M_2021_PRO_TECH.toString(),  "/gui/images/iX3M-2021-pro.png"),
            new ImageDescriptor(DcModel.IX3M_2021_PRO_REB.toString(),   "/gui/images/iX3M-2021-pro.png"),
            new ImageDescriptor(DcModel.IX3M_2_GPS_FANCY.toString(),    "/gui/images/iX3M-2.png"),
            new ImageDescriptor(DcModel.IX3M_2_GPS_EASY.toString(),     "/gui/images/iX3M-2.png"),
            new ImageDescriptor(DcModel.IX3M_2_GPS_PRO.toString(),      "/gui/images/iX3M-2.png"),
            new ImageDescriptor(DcModel.IX3M_2_GPS_DEEP.toString(),     "/gui/images/iX3M-2.png"),
            new ImageDescriptor(DcModel.IX3M_2_GPS_TECH.toString(),     "/gui/images/iX3M-2.png"),
            new ImageDescriptor(DcModel.IX3M_2_GPS_REB.toString(),      "/gui/images/iX3M-2.png"),
            new ImageDescriptor(DcModel.IX3M_2_GPS_ME.toString(),       "/gui/images/iX3M-2-me.png"),
            new ImageDescriptor(DcModel.IX3M_2_PRO_FANCY.toString(),    "/gui/images/iX3M-2-pro.png"),
            new ImageDescriptor(DcModel.IX3M_2_PRO_EASY.toString(),     "/gui/images/iX3M-2-pro.png"),
            new ImageDescriptor(DcModel.IX3M_2_PRO_PRO.toString(),      "/gui/images/iX3M-2-pro.png"),
            new ImageDescriptor(DcModel.IX3M_2_PRO_DEEP.toString(),     "/gui/images/iX3M-2-pro.png"),
            new ImageDescriptor(DcModel.IX3M_2_PRO_TECH.toString(),     "/gui/images/iX3M-2-pro.png"),
            new ImageDescriptor(DcModel.IX3M_2_PRO_REB.toString(),      "/gui/images/iX3M-2-pro.png"),
            new ImageDescriptor(DcModel.WPT_V1.toString(),              "/gui/images/wpt-v1.png"),
            new ImageDescriptor(DcModel.SEAC_WPT_V1.toString(),         "/gui/images/wpt-v1.png")
        }) {
            // Keys are DcModel string forms, matching the lookup in getImageForModel; a model not
            // listed here gets null, not the generic dive-computer image.
            modelImages.put(image.id, image);
        }
    }

    // static methods
    @Nullable
    static Image getImageForModel(@NotNull DcModel model) {
        // Looks up by string form, not by the model itself, so any two models with equal toString
        // results share one entry.
        final @Nullable ImageDescriptor descriptor = modelImages.get(model.toString());
        return descriptor != null ? descriptor.getCachedImage() : null;
    }

    @Nullable
    static Image getImageForBootloader(@NotNull DcBootloader device) {
        // Any bootloader whose isDiveComputer is false is treated as a transmitter and gets the
        // "tx." prefix. For example, WPT gives "tx." plus its string form, which matches the
        // wpt-v1 entry. A device with no entry yields null.
        return device.isDiveComputer()
            ? getImage("dc." + device)
            : getImage("tx." + device);
    }

    @Nullable
    static Image getImage(@Nullable String id) {
        // A null id goes straight to HashMap.get, which allows a null key; since no null key is
        // ever stored, the method returns null.
        final @Nullable ImageDescriptor descriptor = images.get(id);
        return descriptor != null ? descriptor.getCachedImage() : null;
    }

    @Nullable
    static ImageView getImageView(@Nullable String id) {
        if (id == null) {
            return null;
        }
        final @Nullable ImageDescriptor descriptor = images.get(id);
        // Each call wraps the shared Image in a new ImageView, because a JavaFX node can have only
        // one parent while one Image can back many views.
        return descriptor != null ? new ImageView(descriptor.getCachedImage()) : null;
    }
}
