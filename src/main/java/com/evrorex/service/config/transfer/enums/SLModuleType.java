/*
 * Enumerates module kinds as lowercase constants, with unknown declared first so it holds ordinal
 * zero; the enum defines nothing beyond its constants.
 */
package com.evrorex.service.config.transfer.enums;

public enum SLModuleType {
    unknown,
    shell,
    poweredby,
    more,
    genericfeed,
    blog,
    news,
    youtube,
    twitter,
    webpage,
    cameraviewer,
    images,
    itunes,
    genericswiping,
    singleview,
    fbimages,
    smuckerinvite,
    lolbuilder,
    custommap,
    bookmarks,
    notes,
    feedsearch,
    pdfviewer,
    ps2map,
    feedslider,
    vivox,
    formviewer,
    tiledimage,
    viewtron,
    earthmap,
    genericaction
}
