/*
 * Shows one server's media library as swipeable tabs, with one tab per child of the current root
 * MediaNode. The node comes from saved state or from the launching intent. onPostCreate then calls
 * loadDevice, which drops a node whose device has disappeared, or else picks a server from the
 * device list (limited to lastDeviceId when that is set) and checks its model number. loadContent
 * then loads the node asynchronously, and initViewPager reveals the tabs. Device-list and
 * local-media-source listeners, registered in onCreate and removed in onDestroy, trigger reloads
 * through onDeviceUpdate and localMediaSourceChanged.
 */
package com.obtazo.nmh.streamingapp.mediahome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obtazo.nmh.streamingapp.DeviceChangedHandler.DeviceChangedListener;
import com.obtazo.nmh.streamingapp.DeviceChangedHandler.DevicesChangedHandler;
import com.obtazo.nmh.streamingapp.MainActivity;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.DrawerLayoutActivity;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.localgallary.LocalGallaryActivity;
import com.obtazo.nmh.streamingapp.widget.NoScrollViewPager;
import com.obtazo.nmh.streamingapp.widget.SlidingTabLayout;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.upnplib.localImp.LocalMediaSourceChangedListener;
import com.obtazo.nmh.upnplib.localImp.LocalMediaSourceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MediaHomeActivity extends DrawerLayoutActivity implements
		DeviceChangedListener, LocalMediaSourceChangedListener {
	/**
	 * Ids of devices already passed to checkMHModelNumber, so the version dialog appears only on
	 * the first check of each non-empty id while this activity lives.
	 */
	private ArrayList<String> checkedDevice = new ArrayList<String>();
	private static Logger Log4j = Logger.getLogger(MediaHomeActivity.class);
	protected ViewPagerAdapter adapter;
	protected View loading;
	protected NoScrollViewPager pager;
	protected SlidingTabLayout tabHost;
	protected View emptyView;
	protected MediaNode node;
	protected ConstraintLayout layoutExporeMore;

	private RelativeLayout llRefreshDevices;
	private TextView tipText;
	/**
	 * Read only in onCreate: a LocalGallaryActivity instance that starts with no node while this
	 * is true returns to MainActivity instead of building its views.
	 */
	public boolean needBackToMain = false;

	/**
	 * Id of the server to prefer when choosing one, where null or empty means any server. It is
	 * set when the current device is lost and carried through the restart intent and the saved
	 * state.
	 */
	private String lastDeviceId = "";
	/**
	 * Updated only by the tab strip's page listener.
	 */
	protected int mCurrentItem = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		setContentView(R.layout.activity_mediahome);

		// Saved state wins over the intent, so a recreated activity reopens the node it last
		// showed rather than the one it was launched with.
		if (savedInstanceState != null) {
			node = MediaNode.loadFrom(savedInstanceState);
			lastDeviceId = savedInstanceState.getString("LastDeviceId");
		} else {
			node = MediaNode.loadFrom(getIntent());
			lastDeviceId = getIntent().getStringExtra("LastDeviceId");
		}

		// Returning here skips every view lookup and listener registration below.
		if (node == null && this instanceof LocalGallaryActivity
				&& needBackToMain) {
			Log4j.debug("instanceof LocalGallaryActivity && needBackToMain");
			needBackToMain = false;
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return;
		}

		tabHost = (SlidingTabLayout) findViewById(R.id.tabHost);
		tabHost.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mCurrentItem =position ;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
		pager = (NoScrollViewPager) findViewById(R.id.pager);
		adapter = new ViewPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(adapter);
		// Swiping starts enabled; setViewPagerScroll and updateTabHost change it later. Two
		// offscreen pages on each side keep neighbouring group fragments alive while swiping.
		pager.setNoScroll(false);
		pager.setOffscreenPageLimit(2);
		// Rebuilds the options menu on each page change, so its items follow the newly selected
		// group fragment.
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			@Override
			public void onPageSelected(int newIndex) {
				invalidateOptionsMenu();
			}

		});

		loading = findViewById(R.id.loading);
		// Stays hidden until loadContent starts an asynchronous load.
		loading.setVisibility(View.GONE);

		emptyView = findViewById(R.id.emptyview);
		layoutExporeMore = (ConstraintLayout) findViewById(R.id.layout_explore_more);
		// Opens the product web page with the device locale's language as the vlang parameter; a
		// null language leaves the parameter empty.
		layoutExporeMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String targetURLString = "";
				String language = getResources().getConfiguration().locale.getLanguage();

				if(language != null) {
					targetURLString = "https://www.vendor.example/enu/products/media-server/?vlang="+language;
				}
				else
				{
					targetURLString = "https://www.vendor.example/enu/products/media-server/?vlang=";
				}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetURLString));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					startActivity(intent);

			}
		});

		String tip = getString(R.string.your_pc_nas_same_wifi);
		TextView waitingTipText = ((TextView) findViewById(R.id.waitingText));
		waitingTipText.setText(tip);

		String tip2 = getString(R.string.make_sure_pc_nas);
		TextView waitingTipText2 = ((TextView) findViewById(R.id.waitingText2));
		waitingTipText2.setText(tip2);


		// Both registrations last for the activity's lifetime and are undone in onDestroy.
		DevicesChangedHandler.getInst().registerListener(this);
		LocalMediaSourceManager.getInst().addListener(this);

		// The analytics screen name depends on whether the node is a media-home server or a
		// third-party server; any other node records no screen.
		if (node != null) {
			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			if (node.isMediahome()) {
				mFirebaseAnalytics.setCurrentScreen(this, "NMHLibrary", null);
			} else if (node.isThirdPartyMediaServer()) {
				mFirebaseAnalytics.setCurrentScreen(this, "ServerLibrary", null);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DevicesChangedHandler.getInst().unRegisterListner(this);
		LocalMediaSourceManager.getInst().removeListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Device selection and loading start here, after onCreate has found every view that
		// loadDevice and loadContent touch.
		loadDevice();
	}

	/**
	 * Returns whether the server behind browsing can be browsed. Null browsing gives false and
	 * third-party media servers always give true; other servers pass only when their model number
	 * parses to a version of at least 2. When showDialog is set, a failing check also shows the
	 * update instructions dialog.
	 */
	public static boolean checkMHModelNumber(IBrowsing browsing, Context context, boolean showDialog) {
		String modelnumber;
		// Defaults to 1, so a model number that fails to parse, null included, keeps 1 and fails
		// the check. For example, "2.5" gives 2.5 and passes, while "1.9" fails.
		double versionNumber = 1;
		if (browsing != null) {
			boolean isMediaServer = DeviceManager.isThirdPartyMediaServer(browsing);
			if (isMediaServer) {
				return true;
			}
		} else {
			return false;
		}

		modelnumber = browsing.getModelNumber();
		try {
			versionNumber = Double.parseDouble(modelnumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (versionNumber < 2) {
			if (showDialog) {
				// The message is three instruction strings joined by newlines.
				String phonebody = context.getResources().getString(
						R.string.Your_version_of_Nero_MediaHome_on_the_PC_is_not_compatible_with_Nero_Streaming_Player)
						+ "\n"
						+ context
						.getResources()
						.getString(
								R.string.Please_open_Nero_MediaHome_on_your_PC_go_to_Options_click_Update_and_Update_automatically)
						+ "\n"
						+ context
						.getResources()
						.getString(
								R.string.Close_Nero_MediaHome_start_it_again_to_perform_the_update_and_make_sure_the_update_is_finished);

				// replaceAll treats its pattern as a regex, so the brackets are escaped in order
				// to match the literal placeholders.
				phonebody = phonebody.replaceAll("\\[APPLICATION_NAME\\]",
						context.getResources()
								.getString(R.string.media_home));
				phonebody = phonebody.replaceAll("\\[APP_NAME\\]", context
						.getResources().getString(R.string.app_name));

				String phonetitile = context.getResources().getString(
						R.string.app_name);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(phonebody);
				builder.setTitle(phonetitile);

				builder.setNegativeButton(
						context.getResources().getString(
								R.string.button_ok),
						new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Does nothing while node is null. An unloaded node shows the spinner and loads
	 * asynchronously; an already loaded node goes straight to initViewPager.
	 */
	protected void loadContent() {
		if (node != null) {
			if (!node.isLoaded) {
				loading.setVisibility(View.VISIBLE);
				node.load(new MediaNode.LoadedCallback() {
					@Override
					public void onLoaded(MediaNode node) {
						// This checks the activity's current node rather than the callback
						// argument, because the node may have been replaced or cleared while
						// loading ran. The pager is shown only when that node loaded with at least
						// one child; otherwise the spinner is hidden.
						if (MediaHomeActivity.this.node != null && MediaHomeActivity.this.node.isLoaded && MediaHomeActivity.this.node.children.size() > 0) {
							initViewPager();
						} else {
							loading.setVisibility(View.GONE);
							notifyAdapterChanged();
						}
					}
				});
			} else {
				initViewPager();
			}
		}
	}

	@Override
	protected void onDeviceUpdate() {
		// Reruns device selection on each device-list change, so a vanished server is detected
		// and, when no node is set, a newly appeared one can be chosen.
		super.onDeviceUpdate();
		loadDevice();
	}

	protected void notifyAdapterChanged() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Runs in three steps: drop a node whose device is gone, choose a server when no node is set,
	 * then either restart the activity (device lost) or load the node.
	 */
	protected void loadDevice() {
		boolean lostDevice = false;

		// The lost device's id is stored in lastDeviceId, so the restarted activity picks that
		// same server again once it reappears. The toast shows the node's title, or a blank when
		// no title is known.
		if (node != null && !DeviceManager.containsDevice(node.deviceId)) {
			lastDeviceId = node.deviceId;
			lostDevice = true;
			Toast.makeText(
					this,
					getString(
							R.string.connection_to_server_name_lost_please_check_your_wi_fi_settings_on_this_device_and_on_your_pc_nas)
							.replace(
									"[SERVER_NAME]",
									node.mediaData != null
											&& node.mediaData.title != null ? node.mediaData.title
											: ""), Toast.LENGTH_SHORT).show();
			// Clearing node makes getCount return 0, so the notify empties the pager before the
			// restart.
			node = null;
			notifyAdapterChanged();

		}

		if (node == null) {
			// Only the first device that passes the lastDeviceId filter is examined, and the loop
			// ends after it whether or not its check passes. For example, with lastDeviceId "B"
			// and list [A, B, C], A is skipped, B is checked and the loop stops; if B is absent,
			// node stays null.
			List<IBrowsing> deviceList = DeviceManager.getMediaHomeList();
			int length = deviceList.size();
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					IBrowsing mediaHomeBrowser = deviceList.get(i);
					String deviceId = mediaHomeBrowser.getId();
					if (lastDeviceId != null && !lastDeviceId.isEmpty()) {
						if (!lastDeviceId.equals(deviceId)) {
							continue;
						}
					}
					// An empty id is never recorded, so its dialog flag stays true on every check.
					boolean isFirst = true;
					if (!deviceId.isEmpty()) {
						if (checkedDevice.contains(deviceId)) {
							isFirst = false;
						} else {
							checkedDevice.add(deviceId);
						}
					}
					// An incompatible server leaves node null, so nothing is loaded for it.
					if (checkMHModelNumber(mediaHomeBrowser, this, isFirst)) {
						node = MediaNode.getRootNode(deviceId);
					} else {
						node = null;
					}
					notifyAdapterChanged();
					break;
				}
			}
		}

		// Relaunches with this activity's own intent, carrying the newly chosen node or a cleared
		// one plus lastDeviceId, then finishes this instance. The new instance's onCreate reads
		// both back from that intent.
		if (lostDevice) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			Intent intent = getIntent();
			if (node != null) {
				node.saveTo(intent);
			} else  {
				MediaNode.emptyIntent(intent);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("LastDeviceId",this.lastDeviceId);
			this.startActivity(intent);
			this.finish();
		} else if (node != null) {
			emptyView.setVisibility(View.GONE);
			layoutExporeMore.setVisibility(View.GONE);

			loadContent();
		}
	}

	/**
	 * Notifies the adapter before binding the tab strip, so the strip reads the current count and
	 * titles. With a null adapter nothing is shown.
	 */
	protected void initViewPager() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			tabHost.setViewPager(pager);
			pager.setVisibility(View.VISIBLE);
			tabHost.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing extra is saved while node is null, so a restore then finds no LastDeviceId
		// entry, and Bundle.getString returns null.
		if (node != null) {
			node.saveTo(outState);
			outState.putString("LastDeviceId", lastDeviceId == null ? ""
					: lastDeviceId);
		}
		super.onSaveInstanceState(outState);
	}

	public class ViewPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * A cache of one fragment per child of node, rebuilt as a whole inside getItem.
		 */
		public List<GroupTypeFragment> fragmentList = new ArrayList<GroupTypeFragment>();

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int index) {
			// The list is rebuilt only when its size differs from getCount; when the counts are
			// equal, the cached fragments are returned as they are.
			if (fragmentList.size() != getCount()) {
				fragmentList.clear();
				boolean isOtherAssigned = false;
				for (int i = 0; i < getCount(); i++) {
					GroupTypeFragment groupTypeFragment = new GroupTypeFragment();
					Bundle bunlde = new Bundle();
					MediaNode.MediaItemsRootSourceType mediaItemsRootSourceType = getSourceType(node.children.get(i));

					/* Unrecognised groups: the first becomes video, the rest photo. */
					if (mediaItemsRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Others) {
						if (!isOtherAssigned) {
							mediaItemsRootSourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_MeidaHome;
							isOtherAssigned = true;
						} else {
							mediaItemsRootSourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_MediaHome;
						}
					}

					node.children.get(i).saveTo(bunlde);
					bunlde.putString("DeviceName", getSelfNavItemName());
					// The fragment receives the child node, the device name and the source type as
					// its enum ordinal, so it depends on the enum's declaration order.
					bunlde.putInt("RootSource",mediaItemsRootSourceType.ordinal());
					groupTypeFragment.setArguments(bunlde);
					fragmentList.add(groupTypeFragment);
				}
			}
			return fragmentList.get(index);
		}

		@Override
		public int getCount() {
			// Returns 0 with no node, which is how notifyAdapterChanged empties the pager after
			// node is cleared.
			return node != null ? node.getChildrenCount() : 0;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return node != null ? node.children.get(position).mediaData.title
					: "";
		}

	}


	@Override
	protected boolean isShowBack() {
		// The back arrow shows only while the current group fragment is attached and has entries
		// on its child back stack.
		return getCurrentFragment() != null
				&& getCurrentFragment().isAdded()
				&& getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() > 0;
	}

	@Override
	protected void onNavigationBack() {
		// Precondition: getCurrentFragment must be non-null, as it is when isShowBack returned
		// true. This resets the fragment's action bar and pops one child entry.
		getCurrentFragment().updateActionBar("", false);
		getCurrentFragment().getChildFragmentManager().popBackStack();
		invalidateOptionsMenu();
	}

	public void setViewPagerScroll(boolean isScroll) {
		// Passes the flag straight to setNoScroll, so true has the same effect as updateTabHost's
		// multi-select case.
		pager.setNoScroll(isScroll);
	}

	/**
	 * Uses the pager's own current index rather than mCurrentItem. The getItem call may rebuild
	 * the whole fragment list.
	 */
	private GroupTypeFragment getCurrentFragment() {
		if (adapter != null && adapter.getCount() > 0) {
			return (GroupTypeFragment) adapter.getItem(pager.getCurrentItem());

		}
		return null;
	}

	public void showSelectButton() {
		if (getCurrentFragment() != null) {
			getCurrentFragment().updateSelectButtonState(true);
		}

	}

	@Override
	protected String getSelfNavItemId() {
		// Falls back to the fixed id "MediaHome" when there is no node.
		return node != null ? node.deviceId : "MediaHome";
	}

	@Override
	public void deviceChangedTip(String deviceId) {
	}

	@Override
	protected String getSelfNavItemName() {
		return node != null ? node.getDeviceName() : getString(R.string.play_from_pc);
	}

	/**
	 * In multi-select mode (isMul true) the tab strip is hidden and setNoScroll(true) is applied;
	 * false restores both.
	 */
	public void updateTabHost(boolean isMul) {
		if (tabHost != null) {
			tabHost.setVisibility(isMul ? View.GONE : View.VISIBLE);
		}
		if (pager != null) {
			pager.setNoScroll(isMul);
		}
	}

	@Override
	public void localMediaSourceChanged() {
		// Marks the whole tree unloaded, so loadContent reloads it instead of reusing the loaded
		// children.
		clearLoaded(node);
		loadContent();
	}

	/**
	 * Recurses through container children, clearing isLoaded and the browse-for-folder flag on
	 * each node.
	 */
	private void clearLoaded(MediaNode node){
		if(node!=null){
		    node.isLoaded=false;
			node.setBrowser4Folder(false);

			if(node.isContainer()){
				for(int i=0;i<node.getChildrenCount();i++){
					MediaNode child =node.children.get(i);
					clearLoaded(child);
				}
			}
		}
	}

	/**
	 * For server nodes, third-party titles are matched first, case-insensitively ("Music",
	 * "Photo(s)", "Video(s)"); then the type predicates are tried in order, and anything else
	 * falls to Others. Non-server nodes are compared with the localized Photos and Videos strings,
	 * and everything else counts as local music. For example, a third-party child titled "photos"
	 * gives Photo_MediaHome, and a local child titled "Downloads" gives Music_Local.
	 */
	private MediaNode.MediaItemsRootSourceType getSourceType(MediaNode itemNode) {

		if (itemNode.isMediahome() || itemNode.isThirdPartyMediaServer()) {
			if (itemNode.isThirdPartyMediaServer()) {
				if (itemNode.mediaData.title.equalsIgnoreCase("Music"))
				{
					return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_MediaHome;
				}
				else if ((itemNode.mediaData.title.equalsIgnoreCase("Photo"))
						|| (itemNode.mediaData.title.equalsIgnoreCase("Photos")))
				{
					return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_MediaHome;
				}
				else if ((itemNode.mediaData.title.equalsIgnoreCase("Video"))
						|| (itemNode.mediaData.title.equalsIgnoreCase("Videos")))
				{
					return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_MeidaHome;
				}
			}

			if (itemNode.isPhotos()){
				return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_MediaHome;
			} else if (itemNode.isVideos()){
				return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_MeidaHome;
			} else if (itemNode.isMovies()){
				return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie;
			} else if (itemNode.isTVShows()){
				return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV;
			}else if (itemNode.isSlideShow()){
				return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_SlideShows;
			} else if (itemNode.isMusics()){
				return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_MediaHome;
			}else if (itemNode.isPhotosVideos()){
				return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Video_MediaHome;
			}else {
				return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Others;
			}

		} else {
			if (itemNode.mediaData.title.equalsIgnoreCase(getString(R.string.Photos))){
				return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Local;
			}else if (itemNode.mediaData.title.equalsIgnoreCase(getString(R.string.Videos))){
				return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_Local;
			}else{
				return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_Local;
			}

		}

	}

}
