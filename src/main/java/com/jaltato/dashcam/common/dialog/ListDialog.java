/*
 * Shows a selectable list of PopupListItem rows inside the DialogBase frame, with Cancel and
 * Confirm buttons. The base constructor calls setContents to inflate the list view, and this
 * constructor then attaches a PopupListAdapter. Row clicks toggle or move check marks according to
 * the check type and the multi-select flag, and report the clicked text to the listener. Confirm
 * collects the main text of every checked item and passes it to onSubmit.
 */
package com.jaltato.dashcam.common.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.jaltato.dashcam.R;
import com.jaltato.dashcam.adapter.PopupListAdapter;
import com.jaltato.dashcam.adapter.PopupListAdapter.CheckType;
import com.jaltato.dashcam.adapter.PopupListAdapter.PopupListItem;

import java.util.ArrayList;

public class ListDialog extends DialogBase {
    /**
     * Assigned in setContents during the base constructor, so it must keep no initializer or it
     * would be reset to null afterwards.
     */
    private ListView mListView;

    private ListDialogListener mListener = null;

    public interface ListDialogListener {
        void onSubmit(String... itemList);
        void onItemClicked(String mainText, Dialog which);
    }

    private PopupListAdapter mListAdapter;
    private boolean mbMultiSelect = false;

    public ListDialog(Context context) {
        super(context, true);

        mListAdapter = new PopupListAdapter(mContext);
        mListView.setAdapter(mListAdapter);

        mButton1.setText(R.string.btn_cancel);
        mButton2.setText(R.string.btn_confirm);
    }

    public void setCheckType(CheckType checkType) {
        mListAdapter.setCheckType(checkType);
    }
    @Override
    protected void setContents(RelativeLayout contents) {
        LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View inflatedView = vi.inflate(R.layout.popup_content_list, contents, true);

        mListView = (ListView)inflatedView.findViewById(R.id.lv_popup_list);
    }

    public void setListener(ListDialogListener listener) {
        mListener = listener;
    }

    public void addListItem(PopupListItem item) {
        mListAdapter.add(item);
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Overrides any check type set earlier through setCheckType; a later setCheckType changes the
     * marks but not the single or multi click behavior.
     */
    public void setMultiSelect(boolean isMultiSelect) {
        mbMultiSelect = isMultiSelect;

        mListAdapter.setCheckType(isMultiSelect ? CheckType.CHECKBOX : CheckType.RADIO);
    }

    @Override
    public void show() {
        Resources res = mContext.getResources();

        float density = res.getDisplayMetrics().density;

        // Calculate and set height of content
        int wantedHeight = (int)((49 * mListAdapter.getCount()) * density);
        int maxHeight = res.getDisplayMetrics().heightPixels / 2;

        if(wantedHeight <= maxHeight) {
            // Hide scroll bar when dialog doesn't have to be scrolled (bottom padding fixer)
            mListView.setVerticalScrollBarEnabled(false);
            wantedHeight = (int)(wantedHeight + 1 * density);
        } else {
            wantedHeight = maxHeight;
        }

        // The height is fixed from the item count at show time; items added later do not resize
        // the list.
        ViewGroup.LayoutParams params = mListView.getLayoutParams();
        params.height = wantedHeight;
        params.width= ViewGroup.LayoutParams.MATCH_PARENT;
        mListView.setLayoutParams(params);

        mListView.setOnItemClickListener(mItemClicked);
        super.show();
    }

    private AdapterView.OnItemClickListener mItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // With CheckType.NONE, clicks change no marks but still reach the listener.
            if(mListAdapter.getCheckType() != CheckType.NONE) {
                if(mbMultiSelect) {
                    // In multi-select, only enabled items flip.
                    PopupListItem item = mListAdapter.getItem(position);
                    if(item.enabled) {
                        item.isChecked = !item.isChecked;
                    }
                } else {
                    // Single select clears every other item and checks the clicked one if it is
                    // enabled. firstCheckItem ends up as the last item that was checked before
                    // this click, so clicking a disabled row restores the previous selection
                    // instead of leaving none. Example: with B checked and disabled D clicked, all
                    // marks are cleared, D stays unchecked, and B is checked again.
                    boolean bFoundChecked = false;
                    PopupListItem firstCheckItem = null;

                    for(int i=0; i<mListAdapter.getCount(); i++) {
                        PopupListItem item = mListAdapter.getItem(i);
                        if(item.isChecked) {
                            firstCheckItem = item;
                        }

                        if(i == position) {
                            if(item.enabled) {
                                item.isChecked = true;
                                bFoundChecked = true;
                            }
                        } else {
                            item.isChecked = false;
                        }
                    }

                    // If no item has been checked, check previous option
                    if(!bFoundChecked && firstCheckItem != null) {
                        firstCheckItem.isChecked = true;
                    }
                }
            }

            // Called for every click, including clicks on disabled items.
            if(mListener != null) {
                mListener.onItemClicked(mListAdapter.getItem(position).mainText, ListDialog.this);
            }

            mListAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected boolean onButton2Clicked() {
        // submit
        if(mListener != null) {
            // Items are collected in adapter order; with none checked, onSubmit gets an empty
            // array.
            ArrayList<String> itemList = new ArrayList<String>();
            for(int i=0; i<mListAdapter.getCount(); i++) {
                if(mListAdapter.getItem(i).isChecked) {
                    itemList.add(mListAdapter.getItem(i).mainText);
                }
            }
            String[] stockArr = new String[itemList.size()];
            stockArr = itemList.toArray(stockArr);
            mListener.onSubmit(stockArr);
        }
        return true;
    }

    @Override
    protected boolean onButton1Clicked() {
        // cancel
        return true;
    }
}
