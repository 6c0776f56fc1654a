/*
 * Translates between the string keys of interface sound events and the constants of this enum.
 * from maps a key to its constant and keyFor maps a constant back, both through the same eight KEY
 * constants, so from(keyFor(x)) returns x for every constant but SLAudioFor_Unknown.
 * SLAudioFor_Unknown stands for an empty or unmatched key and has no key of its own.
 */
package com.evrorex.service.config.transfer.enums;

import com.evrorex.service.util.ConvertHelper;

public enum SLAudioType
{
    /**
     * Fallback result of from; keyFor returns null for it.
     */
    SLAudioFor_Unknown,
    SLAudioFor_GoBack,
    SLAudioFor_TabSelect,
    SLAudioFor_ShellItemSelect,
    SLAudioFor_ListItemSelect,
    SLAudioFor_GenericButtonSelect,
    SLAudioFor_iPadListShow,
    SLAudioFor_iPadListHide,
    SLAudioFor_Refresh;

    /**
     * Case matters: the string switch compares with equals, so "goBack" gives SLAudioFor_GoBack
     * but "GoBack" gives SLAudioFor_Unknown.
     */
    public static final String KEY_SL_AUDIO_GO_BACK = "goBack";
    public static final String KEY_SL_AUDIO_TAB_SELECT = "tabSelect";
    public static final String KEY_SL_AUDIO_SHELL_ITEM_SELECT = "shellItemSelect";
    public static final String KEY_SL_AUDIO_LIST_ITEM_SELECT = "listItemSelect";
    public static final String KEY_SL_AUDIO_GENERIC_BUTTON_SELECT = "genericButtonSelect";
    public static final String KEY_SL_AUDIO_IPAD_LIST_SHOW = "iPadListShow";
    public static final String KEY_SL_AUDIO_IPAD_LIST_HIDE = "iPadListHide";
    public static final String KEY_SL_AUDIO_REFRESH = "refresh";

    public static SLAudioType from(String key) {
        // Empty input short-circuits to the fallback before the switch runs.
        if (ConvertHelper.isEmpty(key)) {
            return SLAudioFor_Unknown;
        }

        switch(key) {
            case KEY_SL_AUDIO_GO_BACK:
                return SLAudioFor_GoBack;
            case KEY_SL_AUDIO_TAB_SELECT:
                return  SLAudioFor_TabSelect;
            case KEY_SL_AUDIO_SHELL_ITEM_SELECT:
                return  SLAudioFor_ShellItemSelect;
            case KEY_SL_AUDIO_LIST_ITEM_SELECT:
                return  SLAudioFor_ListItemSelect;
            case KEY_SL_AUDIO_GENERIC_BUTTON_SELECT:
                return  SLAudioFor_GenericButtonSelect;
            case KEY_SL_AUDIO_IPAD_LIST_SHOW:
                return  SLAudioFor_iPadListShow;
            case KEY_SL_AUDIO_IPAD_LIST_HIDE:
                return  SLAudioFor_iPadListHide;
            case KEY_SL_AUDIO_REFRESH:
                return  SLAudioFor_Refresh;
            // Any key not listed above, such as "pause", falls through to SLAudioFor_Unknown
            // rather than failing.
            default:
                return SLAudioFor_Unknown;
        }
    }

    /**
     * value must not be null, since switching on a null enum reference throws
     * NullPointerException.
     */
    public static String keyFor(SLAudioType value) {
        switch( value ) {
            case SLAudioFor_GoBack:
                return KEY_SL_AUDIO_GO_BACK;
            case SLAudioFor_TabSelect:
                return KEY_SL_AUDIO_TAB_SELECT;
            case SLAudioFor_ShellItemSelect:
                return KEY_SL_AUDIO_SHELL_ITEM_SELECT;
            case SLAudioFor_ListItemSelect:
                return KEY_SL_AUDIO_LIST_ITEM_SELECT;
            case SLAudioFor_GenericButtonSelect:
                return KEY_SL_AUDIO_GENERIC_BUTTON_SELECT;
            case SLAudioFor_iPadListShow:
                return KEY_SL_AUDIO_IPAD_LIST_SHOW;
            case SLAudioFor_iPadListHide:
                return KEY_SL_AUDIO_IPAD_LIST_HIDE;
            case SLAudioFor_Refresh:
                return KEY_SL_AUDIO_REFRESH;
            // Only SLAudioFor_Unknown reaches here, so a null result marks a constant with no key.
            default:
                return null;
        }
    }
}
