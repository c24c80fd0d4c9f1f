/*
 * A singleton that parses a text file list of recordings and builds the option dialogs for them.
 * ParseThread reads filelist.txt in the app files directory line by line and keeps only lines that
 * contain a recording name. From each name it takes a timestamp and a front or rear position, and
 * it maps a D: or G: drive prefix to a remote root. It then sorts the items and gives them to the
 * registered listener on the parse thread. makeListOptionDialog is the shared builder for the two
 * option dialogs.
 */
package com.jaltato.dashcam.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.adapter.PopupListAdapter;
import com.jaltato.dashcam.amba.core.AmbaFile;
import com.jaltato.dashcam.common.dialog.DialogBase;
import com.jaltato.dashcam.common.dialog.ListDialog;
import com.jaltato.dashcam.data.RecListItem;
import com.jaltato.dashcam.util.Logger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmbaFileManager
{
    private static final String TAG = AmbaFileManager.class.getSimpleName();

    /**
     * Created on the first getInstance call with the context given then; later calls return it and
     * ignore their context.
     */
    private static AmbaFileManager mAmbaFileListManager;
    private Context mContext;
    private FileListListener mFileListListener;
    private ParseThread mParseThread;

    /**
     * Sorts by ascending timestamp. When timestamps are equal, a FRONT item is ordered before a
     * REAR one, and items at the same position are equal.
     */
    private Comparator<RecListItem> mComparator = new Comparator<RecListItem>()
    {
        @Override
        public int compare(RecListItem item1, RecListItem item2)
        {
            // Example: equal timestamps with item1 FRONT and item2 REAR give -1, so the FRONT item
            // comes first.
            if (item1.mTimestamp > item2.mTimestamp)
            {
                return 1;
            }
            else if (item1.mTimestamp == item2.mTimestamp)
            {
                if (item1.mPosition == item2.mPosition)
                {
                    return 0;
                }
                if (item1.mPosition == RecListItem.Position.FRONT)
                {
                    return -1;
                }
                return 1;
            }
            return -1;
        }
    };

    public static AmbaFileManager getInstance(Context context)
    {
        if (mAmbaFileListManager == null)
            mAmbaFileListManager = new AmbaFileManager(context);

        return mAmbaFileListManager;
    }

    public AmbaFileManager(Context context)
    {
        mContext = context;
        init();
    }

    private String mListfile;

    private void init()
    {
        // filelist file path 얻기.
        mListfile = mContext.getFilesDir().getAbsolutePath() + "/filelist.txt";
    }

    public void request()
    {
    }

    public interface FileListListener
    {
        void onFileListResponse(ArrayList<RecListItem> fileList);
    }

    /**
     * Must be set before parsing ends; it is called on the parse thread, not the main thread.
     */
    public void setFileListResponseListener(FileListListener listener)
    {
        mFileListListener = listener;
    }

    private class ParseThread extends Thread
    {
        @Override
        public void run()
        {
            // Ids follow the order of the lines in the file and are given before sorting, so after
            // the sort they are no longer in order.
            ArrayList<RecListItem> fileList = new ArrayList<RecListItem>();

            BufferedReader br = null;

            try
            {
                // find() matches anywhere in the line, so paths and drive prefixes before the name
                // are allowed; the groups are type, year, month, day, hour, minute, second and F
                // or R.
                Pattern pattern = Pattern.compile("(EVT|REC)_([0-9]{4})_([0-9]{2})_([0-9]{2})_([0-9]{2})_([0-9]{2})_([0-9]{2})_([FR]).MP4");

                br = new BufferedReader(new FileReader(mListfile));

                int id = 0;

                for (String line; (line = br.readLine()) != null; )
                {
                    Matcher matcher = pattern.matcher(line);

                    // A line without a match is skipped and does not use up an id.
                    if (!matcher.find())
                    {
                        continue;
                    }

                    // The regex makes sure that every group here holds only digits.
                    int year    = Util.parseInt(matcher.group(2), 0);
                    int month   = Util.parseInt(matcher.group(3), 0);
                    int day     = Util.parseInt(matcher.group(4), 0);
                    int hour    = Util.parseInt(matcher.group(5), 0);
                    int minute  = Util.parseInt(matcher.group(6), 0);
                    int second  = Util.parseInt(matcher.group(7), 0);

                    // GregorianCalendar counts months from zero, so the group "01" becomes 0, and
                    // the fields are read in the default time zone.
                    long timestamp = new GregorianCalendar(year, month - 1, day, hour, minute, second).getTimeInMillis();
                    // The regex allows only F or R, so anything that is not R is FRONT.
                    RecListItem.Position position = "R".equals(matcher.group(8)) ? RecListItem.Position.REAR : RecListItem.Position.FRONT;

                    String remoteDir = "";

                    // A drive prefix in either case is cut off and backslashes become slashes:
                    // "D:\A\B.MP4" becomes "/A/B.MP4" with the D root; other lines keep the text
                    // as it is and an empty remote dir.
                    if (null != line && (line.startsWith("D:") || line.startsWith("d:")) )
                    {
                        line = line.substring(2).replace("\\", "/");
                        remoteDir = Definition.REMOTE_ROOT_D;
                    }
                    else if (null != line && (line.startsWith("G:") || line.startsWith("g:")) )
                    {
                        line = line.substring(2).replace("\\", "/");
                        remoteDir = Definition.REMOTE_ROOT_G;
                    }

                    fileList.add(new RecListItem(id, remoteDir, line, timestamp, position, false));

                    id++;
                }

                // Sorted by the comparator above before delivery; an IOException, such as a
                // missing file, is only logged and the listener is not called.
                sortList(fileList);
                mFileListListener.onFileListResponse(fileList);
            }
            catch (IOException e)
            {
                Logger.w(TAG, e.getLocalizedMessage());

            }
            finally
            {
                if (null != br)
                {
                    try
                    {
                        br.close();
                    }
                    catch (IOException e)
                    {
                        Logger.w(TAG, e.getLocalizedMessage());
                    }
                }
            }

        }
    }



    /**
     * A null or empty list is left as it is.
     */
    private void sortList(ArrayList<RecListItem> list)
    {
        if (null != list && !list.isEmpty())
            Collections.sort(list, mComparator);
    }

    /**
     * Builds a list dialog with no check marks, the first button hidden and a cancel second
     * button; items appear in the order they are passed.
     */
    private ListDialog makeListOptionDialog(Context context, String title, ListDialog.ListDialogListener listener, PopupListAdapter.PopupListItem... listitems)
    {
        ListDialog dialog = new ListDialog(context);

        dialog.setCheckType(PopupListAdapter.CheckType.NONE);
        dialog.getButton(DialogBase.ButtonIndex.BUTTON_1).setVisibility(View.GONE);
        dialog.setButtonText(DialogBase.ButtonIndex.BUTTON_2, R.string.btn_cancel);

        for (PopupListAdapter.PopupListItem item : listitems)
        {
            dialog.addListItem(item);
        }
        dialog.setListener(listener);

        dialog.setTitle(title);

        return dialog;
    }

    /**
     * The title is the timestamp in the display-time resource format, using the default locale;
     * the items are download, video info and delete.
     */
    public void makeRecordListOptionDialog(Context context, long timestamp)
    {
        String format = context.getString(R.string.format_display_time);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String title = sdf.format(new Date(timestamp));

        String downloadStr = context.getString(R.string.common_download);
        String videoInfoStr = context.getString(R.string.common_video_info);
        String deleteStr = context.getString(R.string.common_delete);

        ListDialog dialog = makeListOptionDialog(context, title, new ListDialog.ListDialogListener()
        {
            @Override
            public void onSubmit(String... inputtedString)
            {
            }

            @Override
            public void onItemClicked(String text, Dialog dialog)
            {
            }
        }, new PopupListAdapter.PopupListItem(downloadStr), new PopupListAdapter.PopupListItem(videoInfoStr), new PopupListAdapter.PopupListItem(deleteStr));
    }

    /**
     * The title comes from file.timeInMillis in the player time format; the two items are download
     * and delete, and clicks go to the given listener.
     */
    public ListDialog makeVideoOptionDialog(Context context, AmbaFile file, ListDialog.ListDialogListener listener)
    {
        String format = context.getString(R.string.format_player_display_time);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        String title = sdf.format(new Date(file.timeInMillis));

        String downloadStr = context.getString(R.string.common_download);
        String deleteStr = context.getString(R.string.common_delete);

        return makeListOptionDialog(context, title, listener, new PopupListAdapter.PopupListItem(downloadStr), new PopupListAdapter.PopupListItem(deleteStr));
    }
}
