/*
 * Shows the recordings of one kind, taken from the KIND argument, as a multi-select list with date
 * section headers, video thumbnails and an ad banner. onActivityCreated builds CustomAdapter and
 * fills it through RefreshList from mSqlData. A tap sends the tapped row's reccode group to
 * Dr_VideoPlayer through GoReqVideoPlay. A long press starts a modal action mode whose menu works
 * on the rows' isChecked flags. The delete and save dialogs call back into the fragment found at
 * android.R.id.content, which then acts on every checked row, and thumbnails load off the main
 * thread through ImageGetTask into the shared ImageCache.
 */
package com.privara.driverecorder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ThumbnailUtils;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.ActionMode;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * mRecData and mAdapter are only created in onActivityCreated, so the list, menu and dialog
 * callbacks depend on it having run.
 */
public class Dr_NormalList extends ListFragment implements AdapterView.OnItemClickListener {
	private DriveRecorderData mSqlData;
	private SharedPreferences mSharedPreferences;
	public CustomAdapter mAdapter;
	private ArrayList<Dr_RecDataItem> mRecData;
	private ListView mListView = null;
	/**
	 * Root layout inflated in onCreateView and returned as the fragment's view.
	 */
	private static View InfoView = null;
	/**
	 * Kind of records shown; onActivityCreated replaces it with the KIND argument, and it is
	 * reused by the reload after a delete.
	 */
	private int mTabKind = 1;
	private ToneGenerator mToneGenerator;
	private int mRegPosition;
	/**
	 * Set when an action item is clicked and cleared when the mode is destroyed, so
	 * DoDeleteRecData and SaveRecData, which run after their dialog closes, can end the mode.
	 */
	private ActionMode mActionmode = null;
	/**
	 * Bound to the thread that constructs the fragment; DoDeleteRecData posts its list and UI work
	 * here.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter's super call gets its own fresh list and copies these rows into it, so
		// mRecData and the adapter contents are separate lists; later loads go through
		// refleshItemList.
		mRecData = new ArrayList<Dr_RecDataItem>();
		mRecData.clear();
		mAdapter = new CustomAdapter(getActivity(),
				android.R.layout.simple_list_item_checked, mRecData);
		setListAdapter(mAdapter);

		mListView = getListView();
		// Fast scroll reads the adapter's SectionIndexer to show date labels; it is switched on
		// only for versions newer than JELLY_BEAN_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
			mListView.setFastScrollEnabled(true);
			mListView.setFastScrollAlwaysVisible(true);
		}

		// In this mode a long press starts the action mode below; the list view's own checked
		// items drive the subtitle count, while each row's isChecked flag drives the orange
		// highlight and the delete, save and share actions.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public boolean onPrepareActionMode(android.view.ActionMode mode,
					Menu menu) {
				return true;
			}

	    	public Intent getDefaultShareIntent() { 
	    		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
	    	    intent.setType("text/plain");  
	    	    intent.putExtra(Intent.EXTRA_SUBJECT, "SUBJECT");
	    	    intent.putExtra(Intent.EXTRA_TEXT, "Extra Text"); 
	    	  
	    	    return intent; 
	    	}
	    	
			@Override
			public boolean onCreateActionMode(android.view.ActionMode mode,
					Menu menu) {
				getActivity().getMenuInflater().inflate(
						R.menu.list_actionmode, menu);
				mode.setTitle(getString(R.string.title_selectmsg));
				setSubtitle(mode);
				return true;
			}

			@Override
			public void onDestroyActionMode(android.view.ActionMode mode) {
				// Clearing every row flag on exit stops the highlight and the next delete, save or
				// share from picking up rows chosen in an earlier selection.
				mActionmode = null;
				for (int i = 0; i < mAdapter.getCount(); i++) {
					Dr_RecDataItem dataitem = mAdapter.getItem(i);
					dataitem.isChecked = false;
				}
				mAdapter.notifyDataSetChanged();
			}

			@Override
			public boolean onActionItemClicked(android.view.ActionMode mode,
					MenuItem item) {
				DialogFragment newFragment;
				
				// Kept so the dialog callbacks and the deselect branch can finish this mode later.
				mActionmode = mode;
				if (item.getItemId() == R.id.menu_delete) {
					// The dialogs only ask for confirmation; the work runs in DoDeleteRecData or
					// SaveRecData when Yes is pressed.
					newFragment = new DeleteDialogFragment();
					newFragment.show(getFragmentManager(),"del");
				} else if (item.getItemId() == R.id.menu_save) {
					newFragment = new SaveDialogFragment();
					newFragment.show(getFragmentManager(),"save");
				} else if (item.getItemId() == R.id.menu_selectall) {
					// Sets only the row flags that the delete, save and share paths read; the list
					// view's checked count, and so the subtitle, stays as it was.
					for (int i = 0; i < mAdapter.getCount(); i++) {
						Dr_RecDataItem dataitem = mAdapter.getItem(i);
						dataitem.isChecked = true;
					}
					mAdapter.notifyDataSetChanged();
				} else if (item.getItemId() == R.id.menu_deselectall) {
					for (int i = 0; i < mAdapter.getCount(); i++) {
						Dr_RecDataItem dataitem = mAdapter.getItem(i);
						dataitem.isChecked = false;
					}
					mAdapter.notifyDataSetChanged();
					// Finishing the mode here also runs onDestroyActionMode, which clears the
					// flags a second time.
					if (mActionmode != null) {
						mActionmode.finish();
					}
					return true;
				} else if (item.getItemId() == R.id.menu_share2) {
	        		// One SEND_MULTIPLE intent carries a file Uri for each checked row's video, in
	        		// list order, and the chooser lets the user pick the receiving app.
	        		Intent intent = new Intent(); 
		        	intent.setAction(Intent.ACTION_SEND_MULTIPLE);

		            ArrayList<Uri> uris = new ArrayList<Uri>();
		            for (int i = 0; i < mAdapter.getCount(); i++) {
						Dr_RecDataItem dataitem = mAdapter.getItem(i);
						if (dataitem.isChecked == true) {
							Uri uri = Uri.fromFile(new File(mAdapter.getItem(i).videofilepath));
							uris.add(uri);
						}
					}

		            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
					intent.setType("video/*");  
		            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.msg_25)); 	    	  
		        	startActivity(Intent.createChooser(intent,getResources().getString(R.string.title_share))); 
					
				} else {
					return true;
				}

				return true;
			}

			@Override
			public void onItemCheckedStateChanged(android.view.ActionMode mode,
					int position, long id, boolean checked) {
				// Copies the list view's check state for this position into the row flag that the
				// actions read, then redraws so the highlight follows.
				setSubtitle(mode);
				Dr_RecDataItem dataitem = mAdapter.getItem(position);
				dataitem.isChecked = checked;
				mAdapter.notifyDataSetChanged();
			}

			private void setSubtitle(android.view.ActionMode mode) {
				// Example: three checked rows give the msg_09 text followed by 3; zero checked
				// rows remove the subtitle.
				final int checkedCount = getListView().getCheckedItemCount();
				switch (checkedCount) {
				case 0:
					mode.setSubtitle(null);
					break;
				default:
					mode.setSubtitle("" + getString(R.string.msg_09)
							+ checkedCount);
					break;
				}
			}
		});

		mToneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
		mSqlData = new DriveRecorderData(getActivity());

		mListView.setOnItemClickListener(this);
		mListView.setDividerHeight(2);

		// The fragment must be created with arguments holding KIND; with no arguments getArguments
		// returns null and this line throws.
		mTabKind = getArguments().getInt("KIND");
		RefreshList(mTabKind);

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Restores the list's top row from the LASTLIST1TOPINDEX preference, 0 when the key is
		// absent.
		int nTopIndex = mSharedPreferences.getInt("LASTLIST1TOPINDEX", 0);
		mListView.setSelectionFromTop(nTopIndex, 0);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			InfoView = inflater.inflate(R.layout.fragment_recording_list, container,
					false);
		} catch (InflateException e) {
			e.printStackTrace();
		}

		// The ad is hidden when the package named by navi_package_name is installed;
		// getApplicationInfo throws NameNotFoundException when it is not, and only then is an ad
		// requested.
		AdView adView = InfoView.findViewById(R.id.adInfo);
		try {
			getActivity().getPackageManager().getApplicationInfo(getString(R.string.navi_package_name),PackageManager.GET_META_DATA);
			adView.setVisibility(View.GONE);
		} catch ( android.content.pm.PackageManager.NameNotFoundException e ){
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}

		return InfoView;
	}

	@Override
	public void onDestroy() {
		// Releases the native tone resources before the fragment goes away.
		mToneGenerator.release();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		GoReqVideoPlay(position);
	}

	/**
	 * Replaces mRecData with a fresh result for nKind and rebuilds the adapter, which also
	 * recomputes the date sections; before onActivityCreated mRecData is null and the call does
	 * nothing.
	 */
	public void RefreshList(int nKind) {
		if (mRecData != null) {
			mRecData.clear();
			mRecData = mSqlData.GetRecDataList(nKind, 0);
			mAdapter.refleshItemList(mRecData);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Collects the adjacent rows that share the tapped row's reccode, reverses them, and hands the
	 * player parallel lists of video paths, GPS paths, titles, times and ids plus the tapped row's
	 * index in that order.
	 */
	public void GoReqVideoPlay(int position) {
		Dr_RecDataItem item = mAdapter.getItem(position);

		Intent varIntent = new Intent(getActivity(), Dr_VideoPlayer.class);
		varIntent.putExtra("VIDEOFILENAME", item.videofilepath);
		varIntent.putExtra("GPSFILENAME", item.gpsfilepath);
		varIntent.putExtra("RECCODE", item.reccode);
		varIntent.putExtra("SUBNO", item.subno);
		varIntent.putExtra("RESULT", "NOTCLOSE");
		varIntent.putExtra("MODE", "1"); // Play(in Normal List Mode)

		varIntent.putExtra("VIDEOWIDTH", "1");
		varIntent.putExtra("VIDEOHEIGHT", "1");
		varIntent.putExtra("VIDEODISPSIZE", item.videodispsize);

		ArrayList<String> videolistwk = new ArrayList<String>();
		ArrayList<String> gpslistwk = new ArrayList<String>();
		ArrayList<String> titlelistwk = new ArrayList<String>();
		ArrayList<Long> timelistwk = new ArrayList<Long>();
		ArrayList<Integer> Infowk = new ArrayList<Integer>();
		ArrayList<Integer> Idwk = new ArrayList<Integer>();
		boolean bFound = false;

		videolistwk.clear();
		gpslistwk.clear();
		titlelistwk.clear();
		timelistwk.clear();
		Infowk.clear();
		Idwk.clear();

		for (int i = 0; i < mAdapter.getCount(); i++) {
			// Infowk marks with 1 the row whose subno matches the tapped row, so the reversed pass
			// below can find the start index.
			if (mAdapter.getItem(i).reccode == item.reccode) {
				bFound = true;
				if (mAdapter.getItem(i).subno == item.subno) {
					Infowk.add(1);
				} else {
					Infowk.add(0);
				}
				videolistwk.add(mAdapter.getItem(i).videofilepath);
				gpslistwk.add(mAdapter.getItem(i).gpsfilepath);
				timelistwk.add(mAdapter.getItem(i).create_datetime_mills);
				// Example: id 7, reccode 4 and subno 2 give msg_28, 7, then msg_29 with 4 - 2 in
				// brackets.
				titlelistwk.add(getString(R.string.msg_28)
						+ Integer.toString(mAdapter.getItem(i).id) + " ("
						+ getString(R.string.msg_29)
						+ String.format("%d - %d", mAdapter.getItem(i).reccode,
								mAdapter.getItem(i).subno) + ")");
				Idwk.add(mAdapter.getItem(i).id);
			}
			// Once the group has started, the first row with another reccode ends the scan, so
			// only one run of adjacent rows is taken.
			if (bFound && mAdapter.getItem(i).reccode != item.reccode) {
				break;
			}
		}

		int j = 0;
		ArrayList<String> videolist = new ArrayList<String>();
		ArrayList<String> gpslist = new ArrayList<String>();
		ArrayList<String> titlelist = new ArrayList<String>();
		// Arrays are sized to the number of matched rows, which is at least one because the tapped
		// row always matches itself.
		long[] timearray = new long[timelistwk.size()];
		int[]  idarray = new int[timelistwk.size()];

		videolist.clear();
		gpslist.clear();
		titlelist.clear();

		// Walks the group backwards. Example: rows with subno 3, 2, 1 and a tap on subno 2 give
		// the player the order 1, 2, 3 with STARTPOINT 1.
		for (int i = videolistwk.size() - 1; i >= 0; i--) {
			timearray[j] = timelistwk.get(i);
			idarray[j] = Idwk.get(i);
			videolist.add(videolistwk.get(i));
			gpslist.add(gpslistwk.get(i));
			titlelist.add(titlelistwk.get(i));
			if (Infowk.get(i) == 1) {
				varIntent.putExtra("STARTPOINT", j);
			}
			j++;
		}

		varIntent.putExtra("VIDEOARRAY", videolist);
		varIntent.putExtra("GPSARRAY", gpslist);
		varIntent.putExtra("TITLEARRAY", titlelist);
		varIntent.putExtra("TIMEARRAY", timearray);
		varIntent.putExtra("IDARRAY", idarray);

		startActivityForResult(varIntent, 0);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.list_actionmode, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Array adapter that also groups rows into date sections for fast scroll; refleshItemList
	 * builds mSections and sets the per-row header, section and enabled fields that the other
	 * methods read.
	 */
	public static class CustomAdapter extends ArrayAdapter<Dr_RecDataItem>
			implements SectionIndexer {
		private Context mContext;
		private LayoutInflater mLayoutInflater;
		private SectionItem[] mSections;

		public CustomAdapter(Context context, int resource,
				ArrayList<Dr_RecDataItem> ArrayData) {
			super(context, resource, new ArrayList<Dr_RecDataItem>());
			mContext = context;
			mLayoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			refleshItemList(ArrayData);
		}

		/**
		 * A row's label is start_datetime up to its first space, so that field must contain a
		 * space or substring throws; a row opens a new section when its label differs from the row
		 * before. Example: labels A, A, B give sections at positions 0 and 2 and section numbers
		 * 0, 0, 1.
		 */
		public void refleshItemList(ArrayList<Dr_RecDataItem> ArrayData) {
			this.clear();
			ArrayList<SectionItem> sections = new ArrayList<SectionItem>();
			String oldLabel = null;
			for (Dr_RecDataItem data : ArrayData) {
				String newLabel = data.start_datetime.substring(0, data.start_datetime.indexOf(" "));
				if (oldLabel == null || !oldLabel.equals(newLabel)) {
					// getCount is read before this row is added, so it equals the new row's
					// position.
					sections.add(new SectionItem(newLabel, getCount()));
					data.isHeader = true;
				}
				data.section = sections.size() - 1;
				data.isEnabled = true;
				this.add(data);
				oldLabel = newLabel;
			}
			mSections = sections.toArray(new SectionItem[0]);
		}

		@Override
		public boolean isEnabled(int position) {
			return getItem(position).isEnabled;
		}

		public boolean isChecked(int position) {
			return getItem(position).isChecked;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View v = null;
			if (v == null) {
				if (isEnabled(position)) {
					v = mLayoutInflater.inflate(R.layout.infol_list4_item,
							parent, false);
				} else {
					v = mLayoutInflater.inflate(R.layout.infol_list4_item,
							parent, false);
				}
			}

			Dr_RecDataItem item = getItem(position);

			LinearLayout layoutHeader = v.findViewById(R.id.Header);
			TextView textViewHeader = v.findViewById(R.id.textViewHeader);
			// Only the first row of each section shows the header; its text is create_datetime up
			// to the first space.
			if (item.isHeader) {
				textViewHeader.setText(item.create_datetime.substring(0, item.create_datetime.indexOf(" ")));
				layoutHeader.setVisibility(View.VISIBLE);
			} else {
				layoutHeader.setVisibility(View.GONE);
			}

			TextView textViewStartTime = v.findViewById(R.id.textViewStarttime);
			textViewStartTime.setText(item.start_datetime);

			// Saved records carry their original kind plus 100
			TextView textViewEmergency = v.findViewById(R.id.textViewEmergency);
			// Kinds outside these pairs, such as 4, keep whatever text the layout gives this view.
			if (item.kind == 1 || item.kind == 101) {
				textViewEmergency.setText(mContext.getString(R.string.video_way1));
			} else if (item.kind == 2 || item.kind == 102) {
				textViewEmergency.setText(mContext.getString(R.string.video_way2));
			} else if (item.kind == 3 || item.kind == 103) {
				textViewEmergency.setText(mContext.getString(R.string.video_way3));
			} else if (item.kind == 5 || item.kind == 105) {
				textViewEmergency.setText(mContext.getString(R.string.video_way4));
			}

			TextView textViewRecTime = v.findViewById(R.id.textViewRecTime);
			textViewRecTime.setText(getFileTimeStr(item.videofiletime));

			TextView textViewFileInf1 = v.findViewById(R.id.textViewFileInf1);
			textViewFileInf1.setText(VideoModeText(item.videoquality, item.videodispsize, true));

			TextView textViewFileInf2 = v.findViewById(R.id.textViewFileInf2);
			File file = new File(item.videofilepath);
			// File.length returns 0 for a missing file, so a deleted video shows as 0.00MB instead
			// of failing.
			long nVideoSize = file.length();
			textViewFileInf2.setText(getFileSizeStr(nVideoSize));

			TextView textViewComment = v.findViewById(R.id.textViewComment);
			textViewComment.setText( String.format("%s%d (%s%d - %d)",
			    						mContext.getString(R.string.msg_28),
			    						item.id, mContext.getString(R.string.msg_29),
			    						item.reccode, item.subno));

			ImageView imageViewVideo = v.findViewById(R.id.imageViewVideo);
			ProgressBar waitBar = v.findViewById(R.id.WaitBar);

			String sVideoPath = item.videofilepath;
			try {
				// The path is stored as the view's tag before the task starts, since ImageGetTask
				// reads it in its constructor and compares it again when done.
				imageViewVideo.setTag(sVideoPath);
				ImageGetTask task = new ImageGetTask(imageViewVideo, waitBar, textViewFileInf1);
				task.execute(sVideoPath);
			} catch (Exception e) {
				waitBar.setVisibility(View.GONE);
				imageViewVideo.setVisibility(View.VISIBLE);
			}
			
			// Tapping the thumbnail is passed on as an item click on the list, so it plays the
			// video just as tapping the row does; the id passed is the image view's id.
			imageViewVideo.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		              ((ListView) parent).performItemClick(v, position,v.getId());
		        }
		    });

			if (position % 2 == 1) {
				v.setBackgroundResource(R.layout.listselector2);
			} else {
				v.setBackgroundResource(R.layout.listselector2);
			}

			// A checked row's orange colour replaces the selector background set just above.
			if (isChecked(position)) {
				v.setBackgroundResource(R.color.orange);
			}

			return v;
		}

		/**
		 * sectionIndex must lie within mSections, as fast scroll supplies it from getSections.
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {
			return mSections[sectionIndex].position;
		}

		@Override
		public int getSectionForPosition(int position) {
			return getItem(position).section;
		}

		@Override
		public Object[] getSections() {
			return mSections;
		}

		/**
		 * Fast scroll shows each section through toString, so the label is what appears beside the
		 * scroll thumb.
		 */
		public class SectionItem {
			public String label;
			public int position;

			public SectionItem(String label, int position) {
				super();
				this.label = label;
				this.position = position;
			}

			@Override
			public String toString() {
				return label;
			}
		}

	    /**
	     * Joins the display-size label, a space and the quality label. Example: vquality 3 and
	     * vdsize 2 give video_mode2 then video_quality3; unknown values fall back to
	     * video_quality2 and video_mode1, and bAudio false adds video_noaudio.
	     */
	    private String VideoModeText(int vquality, int vdsize, boolean bAudio)
	    {
	    	String sVideoMode;

	    	switch(vquality) {
	    	case 1:
	        	sVideoMode = " " + mContext.getString(R.string.video_quality1);
	    		break;
	    	case 3:
	        	sVideoMode = " " + mContext.getString(R.string.video_quality3);
	    		break;
	    	default:
	        	sVideoMode = " " + mContext.getString(R.string.video_quality2);
	    		break;
	    	}
        	switch(vdsize) {
        	case 2:
        		sVideoMode = mContext.getString(R.string.video_mode2) + sVideoMode;
        		break;
        	case 3:
        		sVideoMode = mContext.getString(R.string.video_mode3) + sVideoMode;
        		break;
        	case 4:
        		sVideoMode = mContext.getString(R.string.video_mode4) + sVideoMode;
        		break;
        	default:
        		sVideoMode = mContext.getString(R.string.video_mode1) + sVideoMode;
        		break;
        	}
        	
        	if (!bAudio) {
        		sVideoMode = sVideoMode + mContext.getString(R.string.video_noaudio);
        	}
        	
	    	return sVideoMode;
	    }	
	    
	    /**
	     * Example: 125 seconds gives 2:05 and 3600 gives 60:00, as minutes are not capped; any
	     * negative value gives 00:00.
	     */
	    public String getFileTimeStr(int sec) {
	    	String ret;
	    	
	    	if (sec < 0) {
	    		ret = "00:00";
	    	} else {
	    		int m = sec / 60;
	    		int s = sec - m * 60;
	    		ret = String.format("%d:%02d", m, s);
	    	}

	    	return ret;
	    }
	    
	    /**
	     * Divides by 1048576, which is 1024 times 1024, and keeps two decimals, so 1572864 bytes
	     * gives msg_10 then 1.50MB; the default locale picks the decimal mark.
	     */
	    public String getFileSizeStr(long size) {
	    	String ret = "";
	    	float megabytes = (float)size / 1048576;
	    	
	    	try {
		    	ret = mContext.getString(R.string.msg_10) + String.format("%.2fMB", megabytes);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}

	    	return ret;
	    }

		/**
		 * Loads one row's thumbnail in the background; the path captured at construction lets
		 * onPostExecute tell whether the image view still belongs to that path.
		 */
		class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
			private ImageView image;
			private ProgressBar progress;
			private String tag;
			private TextView textMsg;

			public ImageGetTask(ImageView _image,
					ProgressBar _progress, TextView _text) {
				image = _image;
				progress = _progress;
				// The tag must already be set on the image view, as getView does, or this call
				// throws.
				tag = image.getTag().toString();
				textMsg = _text; 
			}

			protected Bitmap doInBackground(String... params) {
				// Locking on the context makes tasks of adapters that share it build thumbnails
				// one at a time, and it also guards ImageCache, which has no lock of its own.
				synchronized (mContext) {
					Bitmap image = null;

					try {
						image = ImageCache.getImage(params[0]);
						if (image == null) {
							String path = params[0];
							File file = new File(path);

							// A missing file leaves the result null and caches nothing, so a later
							// getView tries the path again.
							if (file.exists()){
								image = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MICRO_KIND);
								ImageCache.setImage(params[0], image);
							}
						}
					} catch (Exception e) {
						image = null;
					}

					return image;
				}
			}

			protected void onPostExecute(Bitmap result) {
				// Skip if the view was recycled for another video
				if (tag.equals(image.getTag())) {
					// A null result still hides the progress bar and shows the image view, keeping
					// the image the layout gave it.
					if (result != null) {
						image.setImageBitmap(result);
					}

					progress.setVisibility(View.GONE);
					image.setVisibility(View.VISIBLE);
				}
			}

		}
	}

	/**
	 * Process-wide map from video path to thumbnail, shared by every adapter instance; entries
	 * stay until clearCache replaces the map.
	 */
	public static class ImageCache {
		private static HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

		public static Bitmap getImage(String key) {
			return (cache.containsKey(key)) ? cache.get(key) : null;
		}

		public static void setImage(String key, Bitmap image) {
			cache.put(key, image);
		}

		public static void clearCache() {
			cache = null;
			cache = new HashMap<String, Bitmap>();
		}
	}

	/** Static, so the fragment manager can create it again when the screen is recreated. */
	public static class DeleteDialogFragment extends DialogFragment {
		public DeleteDialogFragment newInstance() {
	        return new DeleteDialogFragment();
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    // The Yes handler finds the fragment at android.R.id.content and casts it, so it works
		    // only while a Dr_NormalList is the fragment in that container.
		    builder.setMessage(getString(R.string.msg_06)).setTitle(getString(R.string.msg_07)).setPositiveButton(getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
	    		@Override
	    		public void onClick(DialogInterface dialog, int id) {
	    			((Dr_NormalList) getFragmentManager().findFragmentById(android.R.id.content)).DoDeleteRecData();
	    		}
		    }).setNegativeButton(getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		    return builder.create();
		}
	}

	/**
	 * Collects every checked row before removing any, so removals do not shift indexes during the
	 * scan. Each row goes to mSqlData.DeleteDrRecData and is removed from the adapter, then the
	 * list is reloaded for mTabKind, the action mode ends and a toast confirms.
	 */
	private void DoDeleteRecData() {
		Timer chkTimer;
		// The Timer fires on its own daemon thread, which ends after its one run. The work is
		// posted to mHandler so the adapter, the action mode and the toast are touched on the
		// thread mHandler was created on.
		chkTimer = new Timer(true);
		chkTimer.schedule(new TimerTask() {
			public void run() {
				chkTimer.cancel();
				mHandler.post(new Runnable() {
					public void run() {
						ArrayList<Dr_RecDataItem> Checked_item = new ArrayList<Dr_RecDataItem>();
						for (int i = 0; i < mAdapter.getCount(); i++) {
							Dr_RecDataItem item = mAdapter.getItem(i);
							Log.v("NormalList", String.format("id->%d %s", item.id, item.isChecked ? "Checked" : "-"));
							if (item.isChecked) {
								Checked_item.add(item);
							}
						}

						for (Dr_RecDataItem item : Checked_item) {
							Log.v("NormalList", "Delete");
							mSqlData.DeleteDrRecData(item);
							mAdapter.remove(item);
						}

						// Reloading from mSqlData rebuilds the section headers, which the single
						// removals above leave as they were.
						RefreshList(mTabKind);
						mAdapter.notifyDataSetChanged();
						if (mActionmode != null) {
							mActionmode.finish();
						}
						Toast.makeText(getActivity(),getString(R.string.msg_02),Toast.LENGTH_LONG).show();
					}
				});
			}
		}, 200);
	}

	/**
	 * Like the delete dialog, its Yes handler depends on a Dr_NormalList being the fragment at
	 * android.R.id.content.
	 */
	public static class SaveDialogFragment extends DialogFragment {
		public SaveDialogFragment newInstance() {
	        return new SaveDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setMessage(getString(R.string.msg_04)).setTitle(getString(R.string.msg_05)).setPositiveButton(getString(R.string.msg_yes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   ((Dr_NormalList) getFragmentManager().findFragmentById(android.R.id.content)).SaveRecData();
		           }
		    }).setNegativeButton(getString(R.string.msg_cancel), new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    		}
	    	});
		    return builder.create();
		}
	}

	/**
	 * Runs directly in the dialog's click callback, unlike delete, and leaves the rows in this
	 * list while changing their kind.
	 */
	public void SaveRecData() {
		ArrayList<Dr_RecDataItem> Checked_item = new ArrayList<Dr_RecDataItem>();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			Dr_RecDataItem item = mAdapter.getItem(i);
			Log.v("NormalList", String.format("id->%d %s", item.id, item.isChecked ? "Checked" : "-"));
			if (item.isChecked) {
				Checked_item.add(item);
			}
		}

		for (Dr_RecDataItem item : Checked_item) {
			Log.v("NormalList", "Save");
			// The offset of 100 marks the record as saved, once: a saved row stays at its kind.
			// The row in this list is changed in place too, so it keeps the offset; getView
			// labels only kinds 1, 2, 3, 5 and those plus 100.
			item.kind = item.kind % 100 + 100;
			// Example: kind 2 becomes 102 and 102 stays 102; the changed row is then handed to
			// mSqlData.AddDrRecData.
			mSqlData.AddDrRecData(item);
		}

		// Finishing the mode runs onDestroyActionMode, which clears the checked flags of the rows
		// just saved.
		mAdapter.notifyDataSetChanged();
		if (mActionmode != null) {
			mActionmode.finish();
		}
		// After the toast the activity is cast to Dr_RecordingList, so this fragment must be
		// hosted by that activity.
		Toast.makeText(getActivity(), getString(R.string.msg_08), Toast.LENGTH_LONG).show();
		((Dr_RecordingList)getActivity()).UpdateSaveFragment();
	}
}
