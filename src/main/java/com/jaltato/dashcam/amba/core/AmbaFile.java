/*
 * Represents one recording file listed on the remote device, parsed from a path of the form
 * root/folder/PREFIX_yyyy_MM_dd_HH_mm_ss_C.ext, and builds the local and remote paths and the
 * command keys used to list, delete and download it. parseList passes each listing line through
 * getAmbaFile and setParts, numbers the matches from 1, and marks a file downloaded when its name
 * exists in the local save folder. init must run before any of this, since localSaveDir is set
 * only there.
 */
package com.jaltato.dashcam.amba.core;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.Nullable;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.amba.message.AmbaJsonMessage;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmbaFile {

    /**
     * Groups: 1 is the first path segment, 2 the folders up to the last slash, 3 the filename, 4
     * the type prefix, 5 the full timestamp (6 to 12 are its parts), 13 the channel letter and 14
     * the extension. For example, a/d/REC_2020_01_02_03_04_05_F.mp4 gives 4 = REC, 5 =
     * 2020_01_02_03_04_05, 13 = F and 14 = mp4.
     */
    public static final String REGEX = "^(.+?)/(.+?)/((\\w+)_(((\\d+)_(\\d+)_(\\d+))_(\\d+)_(\\d+)_(\\d+))_(\\w)\\.(\\w+))$";
    public static final Pattern PATTERN = Pattern.compile(REGEX);
    private static final String TAG = "AmbaFile";
    private static String localSaveDir;

    public enum Channel {
        Front, Rear;
    }

    public enum Type {
        Contiuous(0),
        Event(1),
        Manual(2),
        Park(3),
        Motion(4),
        Download(5),
        BackUp(6),
        DualSave(7),
        TimeLapse(8),
        ;

        /**
         * Parallel to types by index: DSEVT yields DualSave and the two empty entries yield null.
         * Download and BackUp are in neither array, so their getPrefix is empty.
         */
        private static final String[] PREFIX =
                new String[] { "REC", "EVT", "MAN", "PAK", "MOT", "DSEVT", "", "", "TIM"};
        private static final Type[] types = new Type[] {
                Contiuous, Event, Manual, Park, Motion, DualSave, null, null, TimeLapse
        };

        public int getIntValue() {
            // TimeLapse reports Motion's code 4, so both types produce the same list and delete
            // keys.
            if (this == TimeLapse) {
                return Motion.value;
            }
            return value;
        }

        private final int value;

        Type(int value) {
            this.value = value;
        };

        /**
         * The prefix at this type's index in types, as fromPrefixString maps them; "" for a type
         * that is not there.
         */
        public String getPrefix() {
            int index = Arrays.asList(types).indexOf(this);
            return index < 0 ? "" : PREFIX[index];
        }

        public static Type fromPrefixString(String prefix) {
            for (int ii = 0; ii < PREFIX.length; ii++) {
                if (PREFIX[ii].equals(prefix)) {
                    return types[ii];
                }
            }
            return null;
        }

        public int getStringResourceId() {
            switch (this) {
                case Contiuous:
                    return R.string.common_continuous;
                case Event:
                    return R.string.common_cont_event;
                case Park:
                    return R.string.common_parking_event;
                case Manual:
                    return R.string.common_manual_rec;
                case Motion:
                    return R.string.common_parking_motion;
                case TimeLapse:
                    return R.string.time_lapse;
                case DualSave:
                    return R.string.common_dualsave;

                default:
                    return R.string.common_continuous;
            }
        }
    }

    public interface FileResultBlock {
        public void onFileResult(int continuousCount, ArrayList<AmbaFile> files);
    }

    public interface FileCountBlock {
        public void onFileCount(int count);
    }

    public interface FileInfoBlock {
        public void onFileInfo(AmbaFile.FileInfo info);
    }

    public String file;
    public String folder;
    public boolean selected;
    public char root;
    public String path;
    public Type type;
    public long timeInMillis;
    public int index;
    public Channel channel = Channel.Front;
    public boolean downloaded;
    public String ext;

    /**
     * The type code sits in bits 8 and up, 0x20 is set, and the mirror flag is bit 0. Event with
     * mirror gives (1 << 8) | 0x20 | 1 = 289, so the key is filelist;289.
     */
    public static String getFileListStatusKey(Type type, boolean mirror) {
        return "filelist;" + ((type.getIntValue() << 8) | 0x20 | (mirror ? 1 : 0));
    }

    public static String getLocalSaveDirectory() {
        return localSaveDir;
    }

    public static void init(Context context) {
        Resources r = context.getResources();
        String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        localSaveDir = String.format("%s/%s/", externalStorage, r.getString(R.string.download_folder));
    }

    public String getDeleteKey() {
        // The type code sits in bits 12 and up, with the list index below it. Park at index 7
        // gives (3 << 12) | 7 = 12295; an index of 4096 or more would spill into the type bits.
        return "delfile_index;" + ((type.getIntValue() << 12) | index);
    }

    public String getLocalFilename() {
        return localSaveDir + file;
    }

    public String getRemoteFilename() {
        // root is the lowercased first letter of the first path segment, so a line starting with
        // A/ maps under /tmp/fuse_a/.
        return "/tmp/fuse_" + root + "/" + folder + "/" + file;
    }

    public static long getAvailableBytes(String folder) {
        StatFs stat = new StatFs(folder);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return stat.getAvailableBytes();
        } else {
            // The long cast keeps the block product from overflowing int on large volumes.
            return (long) stat.getAvailableBlocks() * stat.getBlockSize();
        }
    }

    @Nullable
    public static AmbaFile getAmbaFile(String filePath) {
        Matcher matcher = PATTERN.matcher(filePath);
        // The pattern is anchored at both ends, so find only succeeds when the whole line matches.
        if (!matcher.find()) {
            return null;
        }

        AmbaFile file = new AmbaFile();
        file.path = filePath;
        file.setParts(matcher);
        return file;
    }

    public static ArrayList<AmbaFile> parseList(byte[] rawBytes) {
        ArrayList<AmbaFile> result = new ArrayList<>();

        // The bytes are decoded with the platform default charset. Backslashes become slashes so
        // the pattern's separators match.
        String str = new String(rawBytes, 0, rawBytes.length).replace('\\', '/');
        int index = 0;

        String[] lines = str.split("\n");
        for (String line : lines) {
            AmbaFile file = getAmbaFile(line);
            if (file == null) {
                continue;
            }

            file.determineDownloaded();
            // Only matched lines are counted, so indexes stay 1-based and gapless across skipped
            // lines; getDeleteKey sends this index.
            file.index = ++index;
            result.add(file);
        }

        return result;
    }

    private void determineDownloaded() {
        String filename = getLocalFilename();
        File file = new File(filename);
        downloaded = file.exists();
    }

    protected void setParts(Matcher matcher) {
        if (matcher.group(1).length() > 0) {
            this.root = matcher.group(1).toLowerCase().charAt(0);
        }
        this.folder = matcher.group(2);
        this.file = matcher.group(3);
        // An unknown prefix leaves type null.
        this.type = Type.fromPrefixString(matcher.group(4));
        try {
            String time = matcher.group(5);
            SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
            // Timestamps are read as GMT, not local time.
            format.setTimeZone(TimeZone.getTimeZone("GMT0000"));

            this.timeInMillis = format.parse(time).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            this.timeInMillis = 0;
        }

        // Only an uppercase F is Front; any other letter is Rear.
        channel = "F".equals(matcher.group(13)) ? AmbaFile.Channel.Front : AmbaFile.Channel.Rear;
        ext = matcher.group(14);
    }

    @Override
    public String toString() {
        return "AmbaFile:" + index + "." + file;
    }

    public static class FileInfo {
        public String date;
        public String filename;
        public String type;
        public int size;
        public int duration;
        public String resolution;

        public static FileInfo parse(AmbaJsonMessage msg) {
            FileInfo info = new FileInfo();

            info.date = msg.getString("date");
            info.filename = msg.getString("filename");
            info.type = msg.getString("type");
            info.size = msg.getInt("size");
            info.duration = msg.getInt("duration");
            info.resolution = msg.getString("resolution");

            return info;
        }
    }
}
