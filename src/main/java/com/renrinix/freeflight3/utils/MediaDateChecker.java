/*
 * Parses the media's device date string, first as a date with a zone offset and then as local
 * time. When that date is on or after 2010 and differs from the file's modification time by at
 * least a second, the file's modification time is set to it. A null media, path or date, or a
 * missing file, changes nothing.
 */
package com.renrinix.freeflight3.utils;

import com.renrinix.arsdk.ardatatransfer.ARDataTransferMedia;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gives a downloaded media file the date it was shot on the device (e.g. 2016-03-12T134524+0100)
 * instead of the date of the download, so the media sort by shooting time. A date from a device
 * whose clock was never set (before 2010) is not used.
 */
public class MediaDateChecker {

    private static final long MIN_VALID_TIME = 1262304000000L; // 2010-01-01T00:00:00Z

    private final SimpleDateFormat zonedFormat = new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZ", Locale.US);
    private final SimpleDateFormat localFormat = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss", Locale.US);

    /**
     * @return true when the file's date was changed
     */
    public boolean changeMediaDateIfNeeded(ARDataTransferMedia media) {
        boolean changed = false;
        String path = (media != null) ? media.getFilePath() : null;
        Date date = (media != null) ? parseDate(media.getDate()) : null;
        if ((path != null) && (date != null) && (date.getTime() >= MIN_VALID_TIME)) {
            File file = new File(path);
            // A difference under one second is ignored because file systems may store modification
            // times at a coarser resolution. This keeps a file that was already set from being
            // touched again.
            if (file.exists() && (Math.abs(file.lastModified() - date.getTime()) >= 1000)) {
                // The result is setLastModified's own answer, which is false when the file system
                // refuses the change.
                changed = file.setLastModified(date.getTime());
            }
        }
        return changed;
    }

    private Date parseDate(String text) {
        Date date = null;
        if (text != null) {
            try {
                // "2016-03-12T134524+0100" parses with this format. "2016-03-12T134524" fails it
                // and is read by the second format in the phone's default time zone.
                date = zonedFormat.parse(text);
            } catch (ParseException e) {
                try {
                    date = localFormat.parse(text);
                } catch (ParseException ignored) {
                    // not a device date
                }
            }
        }
        return date;
    }
}
