/*
 * A list of voicemail headers that can look up an entry by its uid.
 */
package com.motorola.visualvoicemail.engine;

import java.util.ArrayList;

@SuppressWarnings("serial")
public class VoiceMailHeaders extends ArrayList<VoiceMailHeader>
{
    /**
     * Linear scan returning the first matching header, or null when none matches.
     */
    public VoiceMailHeader findByUid(long uid) {
        VoiceMailHeader hdr = null;

        for (int i = 0; i < size(); i++) {
            hdr = get(i);
            if (hdr.getUid() == uid)
                return hdr;
        }

        return null;
    }
}
