/*
 * Drives a ListView of DVR recordings. Each row shows the channel title and logo, start time,
 * programme title, duration and a coloured status label, plus a download button and a remove
 * button. Each row stores its list position as text in a hidden id view. The click handlers read
 * that text back to find the Dvr, because recycled rows cannot keep a fixed reference. The
 * download icon is chosen in an AsyncTask, with the button's tag guarding against stale results.
 * Download, stop and remove actions go through confirmation dialogs. Remove actions change the
 * shared mData list in place and then call notifyDataSetChanged.
 */
package com.nornenix.kmp.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nornenix.kmp.FilmOnTV;
import com.nornenix.kmp.R;
import com.nornenix.kmp.api.API;
import com.nornenix.kmp.api.model.Channel;
import com.nornenix.kmp.api.model.Dvr;
import com.nornenix.kmp.api.util.Log;
import com.nornenix.kmp.localrecordings.DvrDatabaseHelper;
import com.nornenix.kmp.service.filedownloader.DownloadHelper;
import com.nornenix.kmp.util.DvrLoader;
import com.nornenix.kmp.util.FileSystemTools;
import com.nornenix.kmp.util.ImageLoader;

import java.util.List;
import java.util.Locale;

public class RecordingsAdapter extends BaseAdapter {

    private static String LOG_TAG = RecordingsAdapter.class.getName();
    
    private Context mContext;
    /**
     * The caller's list is held directly, not copied: removals in the remove listener change that
     * list, and positions written into rows index into it.
     */
    private List<Dvr> mData;
    private LayoutInflater mInflater;

    private ImageLoader mImageLoader;
    private DvrLoader mDvrLoader;
    /**
     * Set only by stopDownload. It is dismissed by its own button, or by the next
     * decorateDownloadButton call for a recording that is not downloaded.
     */
    private ProgressDialog mCancellingDownloadDialog;
    
    /**
     * Loaded once and shared by every row; onPostExecute compares against
     * mDrawableDownloadComplete by reference, so these exact instances must be the ones handed
     * out.
     */
    private Drawable mDrawableDownloadComplete;
    private Drawable mDrawableDownloadInProgress;
    private Drawable mDrawableDownloadBroken;
    private Drawable mDrawableStartDownload;
    private Drawable mDrawableDvrStatusSuccessful;
    private Drawable mDrawableDvrStatusProcessing;

    /**
     * Chooses the download icon for one recording off the UI thread, then applies it only if the
     * button still carries the same Dvr tag that decorateDownloadButton set before starting the
     * task.
     */
    private class DownloadButtonDecorator extends AsyncTask<Dvr, Void, Drawable> {

        private ImageButton btn;
        /**
         * Assigned in doInBackground from the execute argument and read in onPostExecute to check
         * that the button's tag still refers to the same recording.
         */
        private Dvr dvr;
        
        public DownloadButtonDecorator(ImageButton btn) {
            this.btn = btn;
        }
        
        protected Drawable doInBackground(Dvr ... params) {
            
            Dvr dvr = this.dvr = params[0];
            Drawable ret;
            
            if(dvr != null) {
                // Branch order matters: a recording that is not yet recorded gets no icon even if
                // it has download info. "Broken" is checked only under the legacy service, so
                // otherwise a broken download falls through to in-progress or start.
                if(dvr.getStatusCode() != Dvr.Status.STATUS_RECORDED.getCode()) {
                    // no download button
                    ret = null;
                                            
                } else if(dvr.getDownloadInfo().isDownloaded()) {
                    // download complete
                    ret = mDrawableDownloadComplete;
                
                } else if(DownloadHelper.USE_LEGACY_DOWNLOAD_SERVICE && dvr.getDownloadInfo().isDownloadBroken()) {
                    // download broken
                    ret = mDrawableDownloadBroken;
                
                } else if(dvr.getDownloadInfo().isDownloadInProgress()) {
                    // download in progress
                    ret = mDrawableDownloadInProgress;
                
                } else {
                    // start download
                    ret = mDrawableStartDownload;
                }
                
            } else {
                // start download
                ret = mDrawableStartDownload;
            }

            return ret;
        }

        /**
         * A null result, for a recording that is not recorded, leaves the button invisible as set
         * by decorateDownloadButton, and clears its image.
         */
        protected void onPostExecute(Drawable result) {
            
            // A button bound to another recording since this task started keeps that binding
            if(btn != null && btn.getTag() == dvr) {
                
                // Clearing the tag lets a later decorateDownloadButton call for the same recording
                // start a fresh task instead of being skipped as already in flight.
                btn.setTag(null);
                
                if(result != null) {
                    btn.setVisibility(View.VISIBLE);
                }
                
                btn.setImageDrawable(result);

                // Reference comparison: only the shared "complete" drawable disables the button,
                // so a finished download cannot be clicked again.
                if(result == mDrawableDownloadComplete) {
                    btn.setEnabled(false);
                } else {
                    btn.setEnabled(true);
                }
            }
        }
    }

    /**
     * The constructor reads the inflater, image loader and drawables from the context right away,
     * so the context must already be able to serve resources.
     */
    public RecordingsAdapter(Context context, List<Dvr> data) {
        super();
        
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mData = data;
        
        mImageLoader = new ImageLoader(context);
        mDvrLoader = new DvrLoader();
        
        initDownloadStatusDrawables();
    }

    /**
     * With no list, every position yields null; getView then returns an empty placeholder.
     */
    public Object getItem(int position) {
        return (mData == null)? null : mData.get(position);
    }

    /**
     * Ids are just positions, so they shift when an item is removed from mData.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Get position of the Dvr in the list
     * @param dvr DVR to be located
     * @return Position of the DVR in list or -1 if does not exist in the list
     */
    public int getItemPosition(Dvr dvr) {
        // Uses List.indexOf, so the match follows Dvr.equals rather than identity; a null argument
        // gives -1 without touching the list.
        int ret = -1;
        
        if(dvr != null) {
            ret = mData.indexOf(dvr);
        }
        
        return ret;
    }
    
    /**
     * Zero when no list was supplied, which makes the ListView show no rows.
     */
    public int getCount() {
        return (mData == null)? 0 : mData.size();
    }

    /**
     * Builds a row for a recording, or returns an empty FrameLayout placeholder when the Dvr is
     * missing, has a channel id of zero or less, or its channel cannot be found.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        // Default result for every row that cannot be shown; it carries no holder tag.
        View retView = new FrameLayout(mContext);

        Dvr dvr = (Dvr)getItem(position);
        if(dvr == null) {
            Log.d("Dvr not found for: " + position);
        } else {
        
            int channelId = dvr.getChannelId();
            // For example, channel id 0 skips the channel lookup and leaves the placeholder as the
            // row.
            if(dvr.getChannelId() <= 0) {
                Log.d("Dvr not have channel id: " + dvr.getId());
            } else {            
                Channel channel = FilmOnTV.getChannel(channelId);
                if (channel == null) {
                    Log.d("Dvr not have channel: " + channelId + " (" + dvr.getId() +  ")");
                } else {

                    // Try if this is an instance of our layout
                    if (convertView != null && convertView instanceof FrameLayout) {
                        Log.d("Layout skip...");
                        // A recycled FrameLayout is treated as one of the empty placeholders
                        // above, which has no RecordingsViewHolder tag, so a fresh row is inflated
                        // instead.
                        convertView = null;
                    }

                    RecordingsViewHolder holder;
            
                    // Click listeners are attached only when a row is first inflated. They look up
                    // the Dvr at click time through the row's position text, not a captured Dvr,
                    // because the same view is later rebound to other positions.
                    if (convertView == null) {
                        
                        convertView = mInflater.inflate(R.layout.recordings_list_item, parent, false);
                        holder = new RecordingsViewHolder();
                        holder.dvrId = (TextView)convertView.findViewById(R.id.recordings_list_item_id);
                        holder.channelName = (TextView)convertView.findViewById(R.id.recordings_list_item_title);
                        holder.logoImg = (ImageView)convertView.findViewById(R.id.recordings_list_item_logo);
                        holder.downloadImg = (ImageButton)convertView.findViewById(R.id.recordings_list_item_download);
                        holder.removeImg = (ImageButton)convertView.findViewById(R.id.recordings_list_item_remove);
                        holder.startTime = (TextView)convertView.findViewById(R.id.recordings_list_item_starttime);
                        holder.programName = (TextView)convertView.findViewById(R.id.recordings_list_item_program);
                        holder.duration = (TextView)convertView.findViewById(R.id.recordings_list_item_duration);
                        holder.status = (TextView)convertView.findViewById(R.id.recordings_list_item_status);

                        // Final copy so the anonymous listeners can reach this row's download
                        // button; the holder stays tied to this view across rebinds.
                        final RecordingsViewHolder boundHolder = holder;

                        if(holder.downloadImg != null) {
                            holder.downloadImg.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    // The button's grandparent must be the LinearLayout holding
                                    // the hidden id text; getDvrByLayout returns null for any
                                    // other shape, and then the click does nothing.
                                    Dvr dvr = getDvrByLayout((View)v.getParent().getParent());
                                    if(dvr != null) {
                                        onDownloadClick(dvr, boundHolder.downloadImg);
                                    }
                                }
                            });                
                        }
                        
                        if(holder.removeImg != null) {
                            holder.removeImg.setOnClickListener(new View.OnClickListener() {
                                
                                @Override
                                public void onClick(View v) {
                                    Dvr dvr = getDvrByLayout((View)v.getParent().getParent());
                                    if(dvr != null) {
                                        // Passes the download button, not the remove button, so
                                        // that stopDownload or the remove listener can redecorate
                                        // the download icon afterwards.
                                        onRemoveClick(dvr, boundHolder.downloadImg);
                                    }
                                }
                            });                
                        }
                        
                        // The holder is kept as the view tag so a recycled row skips the
                        // findViewById lookups.
                        convertView.setTag(holder);

                    } else {
                        holder = (RecordingsViewHolder)convertView.getTag();
                    }

                    // bindData must run before decorateDownloadButton, because decoration finds
                    // the Dvr by parsing the position text that bindData writes.
                    bindData(holder, position, dvr, channel);
                    
                    decorateDownloadButton(holder.downloadImg);
                    decorateStatusView(holder.status, dvr);
                    
                    retView = convertView;
                }
            }
        }
        
        return retView;
    }

    /**
     * Writes every field into the holder, skipping any child view the layout did not provide. It
     * also stores the position that getDvrByLayout later parses.
     */
    private void bindData(RecordingsViewHolder v, int position, Dvr dvr, Channel channel) {

        if (v.dvrId != null) {
            // For example, position 3 is stored as "3"; getDvrByLayout parses it back and calls
            // getItem(3).
            v.dvrId.setText(Integer.toString(position));
        }
        if (v.channelName != null) {
            v.channelName.setText(channel.getTitle());
        }
        if (v.logoImg != null) {
            // The placeholder is set first so a recycled row does not keep the previous channel's
            // logo while the new one loads, or when the URL is empty.
            v.logoImg.setImageResource(R.drawable.channels_list_item_logo);
            
            String logoUrl = channel.getLogo();
            // An empty logo URL keeps the placeholder image.
            if(logoUrl.length() > 0) {
                mImageLoader.displayImage(logoUrl, v.logoImg, R.drawable.channels_list_item_logo);
            }
        }
        if (v.startTime != null) {
            v.startTime.setText(dvr.getStarttimeString());
        }
        if (v.programName != null) {
            v.programName.setText(dvr.getTitle());
        }
        if (v.duration != null) {
            v.duration.setText(dvr.getDuration());
        }
        if (v.status != null) {
            // Upper-casing uses the device locale, so the status text follows local case rules.
            v.status.setText(dvr.getStatus().toUpperCase(Locale.getDefault()));
        }
    }
    
    /**
     * Maps a row view back to its Dvr by parsing the position stored in the hidden id text. A cast
     * failure, a missing view or non-numeric text leaves the position at -1 and gives null.
     */
    private Dvr getDvrByLayout(View v) {
        Dvr ret = null;
        
        int dvrPos = -1;
        
        try {
            LinearLayout row = (LinearLayout)v;
            TextView dvrText = (TextView)row.findViewById(R.id.recordings_list_item_id);
            dvrPos = Integer.parseInt(dvrText.getText().toString());
        } catch(Exception e) {
            Log.d("RecordingsAdapter: Cant get dvr from layout");
        }
        
        // getItem throws for positions at or beyond the list size; the check here only filters the
        // -1 failure value.
        if(dvrPos >= 0) { 
            Dvr item = (Dvr)getItem(dvrPos);
            if(item != null) { 
                ret = item;
            }
        }

        return ret;
    }
 
    /**
     * Gives recorded items the "successful" background and text colour, and all other status codes
     * the "processing" look.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void decorateStatusView(TextView v, Dvr dvr){
        
        if(v != null && dvr != null) {
            
            Drawable drawable;
            int textColor;
            
            if(dvr.getStatusCode() == Dvr.Status.STATUS_RECORDED.getCode()) {
                drawable = mDrawableDvrStatusSuccessful;
                textColor = mContext.getResources().getColor(R.color.recordings_list_status_item_successful);
            } else {
                drawable = mDrawableDvrStatusProcessing;
                textColor = mContext.getResources().getColor(R.color.recordings_list_status_item_processing);
            }
            
            // View.setBackground exists only from Jelly Bean, so older devices take the
            // setBackgroundDrawable path.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {                
                v.setBackgroundDrawable(drawable);
            } else {
                v.setBackground(drawable);
            }
            v.setTextColor(textColor);
        }
    }

    /**
     * Decorates download icon based on downloading state.
     * @param button Download button
     */
    public void decorateDownloadButton(ImageButton button) {
        if(button != null) {
            // Needs the row layout already bound, since the Dvr is found through the button's
            // grandparent row and its position text.
            Dvr dvr = getDvrByLayout((View)button.getParent().getParent());
            if(dvr != null) {
                
                // Close and remove "Cancelling download" dialog if any
                if(mCancellingDownloadDialog != null) {
                    // A pending "stopping download" dialog is closed once a redecorated recording
                    // reports it is not downloaded. A recording with null download info, or one
                    // still downloaded, leaves the dialog open.
                    if(dvr.getDownloadInfo() != null && !dvr.getDownloadInfo().isDownloaded()) {
                        mCancellingDownloadDialog.dismiss();
                        mCancellingDownloadDialog = null;
                    }
                }
                
                // Invisible button if the button is empty will be overriden by AsyncTask if 
                // task is executed.
                button.setVisibility(View.INVISIBLE);
                
                // If DVR is not local and the button's tag is not this DVR, then execute AsyncTask to
                // decorate download button.
                if(dvr.isLocal()) {
                    // Local recordings keep the button invisible and clear any in-flight tag, so a
                    // pending task for this button skips its result.
                    button.setTag(null);
                } else if(button.getTag() != dvr) {
                    // The tag holds the DVR whose decoration is in flight for this button; a task
                    // whose DVR is no longer the tag leaves the button alone. onPostExecute clears
                    // it, so the next bind can decorate again.
                    DownloadButtonDecorator decoratorTask = new DownloadButtonDecorator(button);
                    // Set tag to avoid executing equal AsyncTask tasks on recycled views
                    button.setTag(dvr); 
                    decoratorTask.execute(dvr);
                }
            }
        }
    }

    /**
     * Get DVR item with requested download ID.
     * @param id Download ID
     * @return DVR or null if not found
     */
    public Dvr getDvrByDownloadId(long id) {
        // Scans mData in order and returns the first recording whose download info carries the
        // given id, skipping null entries and entries with no download info.
        Dvr ret = null;
        
        // -1 is treated as "no download id" here and in stopDownload, so it never matches.
        if(mData != null && id != -1) {
            for(Dvr dvr : mData) {
                if(dvr != null) {
                    if(dvr.getDownloadInfo() != null) {
                        if(dvr.getDownloadInfo().getId() == id) {
                            ret = dvr;
                            break;
                        }
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Runs a chain of checks in a fixed order. Two one-time notices come first. Then a running
     * download leads to the stop confirmation, an unrecorded item or missing external storage
     * shows a toast, and otherwise the download is started or restarted.
     */
    public void onDownloadClick(final Dvr dvr, final ImageButton imgButtonDownload) {
    
        // On the positive button the whole click is replayed from the top, so every later check
        // runs again after the notice.
        if(!Dvr.isUserInformedLocalRecordingMightNotBeSupported()) {
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        onDownloadClick(dvr, imgButtonDownload);
                    } else {
                        // Declining writes false, so the notice is shown again on the next
                        // download click.
                        Dvr.setUserInformedLocalRecordingMightNotBeSupported(false);
                    }
                }
            };
            Dvr.informUserLocalRecordingMightNotBeSupported(mContext, dialogListener);
    
        } else if(!DownloadHelper.isUserInformedDownloadResumingIsNotPossible()) {
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(which == DialogInterface.BUTTON_POSITIVE) {
                        onDownloadClick(dvr, imgButtonDownload);
                    } else {
                        DownloadHelper.setUserInformedDownloadResumingIsNotPossible(false);
                    }
                }
            };
            DownloadHelper.informUserDownloadResumingIsNotPossible(mContext, dialogListener);
    
        } else if(dvr.getDownloadInfo().isDownloadInProgress()) {
            // Checked before the recorded-status test, so clicking a recording that is downloading
            // always offers to stop it.
            stopDownload(dvr, imgButtonDownload);
        
        } else if(dvr.getStatusCode() != Dvr.Status.STATUS_RECORDED.getCode()) {
            
            Toast.makeText(mContext, R.string.recordings_notrecorded, Toast.LENGTH_LONG).show();
            
        } else if(!FileSystemTools.isSdCardAvailable()) {
    
            Toast.makeText(mContext, R.string.recordings_cannot_download_no_external_storage,
                    Toast.LENGTH_LONG).show();
            
        } else {
    
            if(dvr.getDownloadInfo().isDownloaded()) {
                // File is already downloaded
                Toast.makeText(mContext, R.string.recordings_download_already_exists, 
                        Toast.LENGTH_LONG).show();
                
                // Update download button icon
                decorateDownloadButton(imgButtonDownload);
                
            } else {
                // A broken download has its partial data deleted first so the fresh download
                // starts from nothing.
                if(dvr.getDownloadInfo().isDownloadBroken()) {
                    // Download is broken, start again
                    Toast.makeText(mContext, R.string.recordings_download_restarting_download, 
                            Toast.LENGTH_LONG).show();
                    dvr.deleteDownload();
                }
        
                String downloadUrl = dvr.getDownloadUrl();
                if(downloadUrl == null) {
                    Toast.makeText(mContext, R.string.recordings_cannot_download, Toast.LENGTH_LONG).show();
        
                } else {
                    DownloadHelper dh = DownloadHelper.getInstance();
                    if(dh != null) {
                        DvrDatabaseHelper dvrDatabaseHelper = DvrDatabaseHelper.getInstance(mContext);
                        if(dvrDatabaseHelper != null) {
                            // The recording is stored in the local database for the current user
                            // before the download is queued, so it is known locally while the file
                            // arrives.
                            dvrDatabaseHelper.addDvr(API.getInstance().getUser(), dvr);
                            
                            String fileName = dvr.getDownloadFileName();
                            dh.enqueue(downloadUrl, Dvr.getDownloadDir(), fileName);
                        } else {
                            Toast.makeText(mContext, R.string.recordings_cannot_download, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(mContext, R.string.recordings_cannot_download, Toast.LENGTH_LONG).show();
                    }
                }
                
                // Update download button icon
                decorateDownloadButton(imgButtonDownload);
            }        
        }
    }

    /**
     * Asks for confirmation before removing a running download. Both buttons share one listener,
     * and only the positive button does anything.
     */
    private void stopDownload(final Dvr dvr, final ImageButton imgButtonDownload) {
    
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(mContext.getText(R.string.file_download_service_stop_download));
        dialogBuilder.setMessage(mContext.getText(R.string.file_download_service_stop_download_confirm_message));
        dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
    
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    
                    // A download id of -1 means the download was never queued, so nothing is
                    // removed or redecorated.
                    long downloadId = dvr.getDownloadInfo().getId();
                    
                    if(downloadId != -1) {
                        DownloadHelper dh = DownloadHelper.getInstance();
                        
                        if(dh != null) {
                            // Remove download by ID
                            dh.remove(downloadId);
                            
                            // Update download button icon
                            decorateDownloadButton(imgButtonDownload);

                            // The button is redecorated before the progress dialog is stored,
                            // because a decorate call made after it would see a not-downloaded
                            // recording and dismiss the dialog at once.
                            if(!DownloadHelper.USE_LEGACY_DOWNLOAD_SERVICE) {
                                // Since downloads are stopped asynchronic it might take some time until it
                                // is really stopped. So to avoid confusion display user "Stopping..." message
                                mCancellingDownloadDialog = new ProgressDialog(mContext);
                                mCancellingDownloadDialog.setTitle(mContext.getText(R.string.activity_recordings));                                
                                mCancellingDownloadDialog.setMessage(
                                            mContext.getText(R.string.file_download_service_stopping_download));
                                // Back or the "in background" button closes the dialog, but the
                                // removal already requested keeps going.
                                mCancellingDownloadDialog.setCancelable(true);
                                mCancellingDownloadDialog.setCanceledOnTouchOutside(false);
                                mCancellingDownloadDialog.setButton(ProgressDialog.BUTTON_POSITIVE, 
                                        mContext.getText(R.string.buttons_in_background),
                                        new DialogInterface.OnClickListener() {
                                    
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Clears the field as well, so decorateDownloadButton does
                                        // not later dismiss a dialog that is already gone.
                                        if(mCancellingDownloadDialog != null) {
                                            mCancellingDownloadDialog.dismiss();
                                            mCancellingDownloadDialog = null;
                                        }
                                    }
                                });
                                mCancellingDownloadDialog.show();
                            }
                        }
                    }
                }
            }
        };
        
        AlertDialog dialog = dialogBuilder.create();
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, mContext.getText(R.string.buttons_stop), dialogListener);
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getText(R.string.buttons_close), dialogListener);
        dialog.show();
    }
    
    /**
     * A running download is routed to the stop confirmation instead of removal. Otherwise one
     * confirmation dialog offers either a choice of where to delete from, or a plain yes or
     * cancel.
     */
    public void onRemoveClick(final Dvr dvr, final ImageButton imgButtonDownload) {
    
        if(dvr.getDownloadInfo().isDownloadInProgress()) {
            stopDownload(dvr, imgButtonDownload);
    
        } else {
    
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
            dialogBuilder.setTitle(mContext.getText(R.string.activity_recordings));
            dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
    
            final CharSequence positiveButtonText;
            
            // The three-way choice appears only for server recordings that also have a local file,
            // whether complete or broken; local-only or undownloaded recordings get the plain
            // question.
            if((dvr.getDownloadInfo().isDownloaded() || dvr.getDownloadInfo().isDownloadBroken()) && 
                    !dvr.isLocal()) {
                
                // Option 0 is preselected. The listener maps 0, 1 and 2 to removing from server
                // and device, server only, and device only.
                dialogBuilder.setSingleChoiceItems(R.array.recordings_deletion_options, 0, null);
                positiveButtonText = mContext.getText(R.string.buttons_delete);
            
            } else {
                dialogBuilder.setMessage(mContext.getText(R.string.recordings_confirm_recording_removal));
                positiveButtonText = mContext.getText(R.string.buttons_yes);
            }
            
            // One listener serves both buttons; it acts only on the positive button.
            OnRecordingRemoveConfirmListener dialogButtonListener = 
                    new OnRecordingRemoveConfirmListener(dvr, imgButtonDownload);
            
            AlertDialog dialog = dialogBuilder.create();
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveButtonText, dialogButtonListener);
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getText(R.string.buttons_cancel), dialogButtonListener);
            dialog.show();
        }
    }
    
    /**
     * Resolved once per adapter so rows share the same instances, which the completion check in
     * onPostExecute relies on.
     */
    private void initDownloadStatusDrawables() {
        mDrawableDownloadComplete = mContext.getResources().getDrawable(R.
                drawable.recordings_list_item_dowload_completed);
        mDrawableDownloadInProgress = mContext.getResources().getDrawable(R.
                drawable.recordings_list_item_download_processing);
        mDrawableDownloadBroken = mContext.getResources().getDrawable(R.
                drawable.recordings_list_item_dowload_broken);
        mDrawableStartDownload = mContext.getResources().getDrawable(R.
                drawable.recordings_list_item_download_btn);
        mDrawableDvrStatusSuccessful = mContext.getResources().getDrawable(R.
                drawable.recordings_list_item_status_background_successful);
        mDrawableDvrStatusProcessing = mContext.getResources().getDrawable(R.
                drawable.recordings_list_item_status_background_processing);
    }

    /**
     * Applies the confirmed removal to one recording and its download button, changing mData and
     * refreshing the list when the row itself goes away.
     */
    private class OnRecordingRemoveConfirmListener implements DialogInterface.OnClickListener {

        private Dvr dvr;
        private ImageButton downloadButton;
        
        public OnRecordingRemoveConfirmListener(Dvr dvr, ImageButton downloadButton) {
            this.dvr = dvr;
            this.downloadButton = downloadButton;
        }

        /**
         * Deletes any local copy first and shows a toast if that fails, then removes the server
         * copy unless the recording is local-only.
         */
        private void removeRecordingFromServerAndDevice() {
            // Remove local copy
            if((dvr.getDownloadInfo().isDownloaded() || dvr.getDownloadInfo().isDownloadBroken() ||
                    dvr.isLocal()) && !dvr.deleteDownload()) {

                Toast.makeText(mContext, mContext.getText(R.string.recordings_failed_to_remove_local_copy), 
                        Toast.LENGTH_LONG).show();
            }
                    
            // Remove recording from server
            if(!dvr.isLocal()) { 
                int dvrId = dvr.getId();
                mDvrLoader.remove(dvrId);
            }

            // The download state is read again after deletion. If it still reports downloaded or
            // broken, the row stays as a local recording; otherwise the row is dropped from mData.
            if(dvr.getDownloadInfo().isDownloaded() || dvr.getDownloadInfo().isDownloadBroken()) {
                // If local recording has downloaded recording, mark recording as local and 
                // update button
                dvr.setLocal(true);
                decorateDownloadButton(downloadButton);
            } else {
                   
                // Remove recording
                dvr.deleteDownload();
                mData.remove(dvr);
                notifyDataSetChanged();
            }
        }
        
        /**
         * Removes only the server copy; a recording with a complete or broken local file stays
         * listed as local, and its download button is hidden by the next decoration.
         */
        private void removeRecordingFromServer() {            
            int dvrId = dvr.getId();
            mDvrLoader.remove(dvrId);
            // With no local file left, the row is removed and the list refreshed, so later
            // positions shift down by one.
            if(dvr.getDownloadInfo().isDownloaded() || dvr.getDownloadInfo().isDownloadBroken()) {
                // If local recording has downloaded recording, mark recording as local and 
                // update button
                dvr.setLocal(true);
                decorateDownloadButton(downloadButton);
            } else {
                   
                // Remove recording
                dvr.deleteDownload();
                mData.remove(dvr);
                notifyDataSetChanged();
            }
        }
        
        /**
         * Acts only when something is stored on the device; otherwise the confirmation does
         * nothing.
         */
        private void removeRecordingFromDevice() {
            if(dvr.getDownloadInfo().isDownloaded() || dvr.getDownloadInfo().isDownloadBroken() ||
                    dvr.isLocal()) {
                
                if(dvr.deleteDownload()) {
                    
                    // A local-only recording has no server copy, so once its file is deleted the
                    // row is removed entirely.
                    if(dvr.isLocal()) {
                        
                        // Just delete recording, because it does not exist on server
                        mData.remove(dvr);
                        notifyDataSetChanged();
                    } else {
                        // A server recording stays listed; redecorating shows the start-download
                        // icon again.
                        decorateDownloadButton(downloadButton);
                    }
                } else {

                    Toast.makeText(mContext, mContext.getText(R.string.recordings_failed_to_remove_local_copy), 
                            Toast.LENGTH_LONG).show();
                }
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The negative button falls through, so cancel does nothing.
            if(which == DialogInterface.BUTTON_POSITIVE) {
                // Get selected action
                ListView list = ((AlertDialog)dialog).getListView();
                
                // A message-only dialog has no list view, so a plain "yes" means removal from both
                // server and device.
                if(list == null) {
                    removeRecordingFromServerAndDevice();
                
                } else {                
                    // getCheckedItemPosition gives -1 when nothing is checked; the default case
                    // then ignores the click.
                    int selectedOption = list.getCheckedItemPosition();
					switch(selectedOption) {
                    case 0: 
                        removeRecordingFromServerAndDevice();
                        break;
                    case 1:                        
                        removeRecordingFromServer();
                        break;
                    case 2:
                        removeRecordingFromDevice();
                        break;
                    default:
                        // Ignore
                        break;
                    }					
                }
            }
        }
    }
    
    /**
     * Caches a row's child views. Any field may be null if the inflated layout lacks that view,
     * which is why bindData and the listener setup check each one.
     */
    static class RecordingsViewHolder {
        public TextView dvrId;
        public TextView channelName;
        public ImageView logoImg;
        public ImageButton downloadImg;
        public TextView startTime;
        public TextView programName;
        public TextView duration;
        public TextView status;
        public ImageButton removeImg;
    }
}
