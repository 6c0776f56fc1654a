/*
 * Names a feed story subtype that adds no members.
 */
package com.evrorex.ui.builder.ads;

import com.evrorex.service.config.transfer.FeedStoryModel;

public class AdStory extends FeedStoryModel
{
    /**
     * Pins the serialized form's identity for this class.
     */
    private static final long serialVersionUID = -5440328309476129345L;
}
