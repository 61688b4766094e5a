/*
 * Builds the home screen as a four-column grid of configured tiles. onCreateView reads the
 * HomePage config, gives each tile a span through a span lookup and a column index through one
 * pass over the tile list, and installs a spacing decoration that reads those column indices.
 * onResume then creates the TileAdapter over the page's tiles. The adapter maps each tile type to
 * a view type, builds the matching holder, and sets each item's height from the screen width or
 * the ad size. Holders share BaseTileViewHolder, which keeps the bound tile and title view, and
 * each subclass binds its tile's image, label and tap action.
 */
package com.bradanor.mobilemet.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.Util.Json;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.HomePage;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.HomePage.AdTile;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.HomePage.AlertsTile;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.HomePage.MapTile;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.HomePage.Tile;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.HomePage.TwitterTile;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.HomePage.UGCTile;
import com.bradanor.mobilemet.utils.config.SybeMexConfig.HomePage.WebViewTile;
import com.bradanor.mobilemet.views.tiles.MasterWeatherConditionViewHolder;
import com.bradanor.mobilemet.views.tiles.TabletArticleFeedViewHolder;
import com.bradanor.mobilemet.views.tiles.TabletFeedViewHolder;
import com.bradanor.mobilemet.views.tiles.TabletMediaViewHolder;
import com.bradanor.mobilemet.views.twitter.TabletTwitterView;
import com.bradanor.mobilemet.views.web.TabletWebView;
import com.bradanor.velocityweather.Utilities.LocationManager;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.maps.model.LatLng;
import com.stepleaderdigital.reveal.Reveal;
import com.tennesseevalleynow.R;

import java.util.List;

/**
 * Home page of tiles, on phones and tablets alike
 */
public class TabletHomePage extends Fragment{
	protected static final String TAG = TabletHomePage.class.getSimpleName();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected RecyclerView recyclerView;
	protected TileAdapter adapter;
	protected boolean created = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tablet_home, container, false);

		recyclerView = (RecyclerView) v.findViewById(R.id.gridLayout);
		// Fixed size lets RecyclerView skip re-measuring itself when adapter contents change; item
		// heights are still set on each bind.
		recyclerView.setHasFixedSize(true);

		// The page config is cast to HomePage; its tiles list drives span sizes, column indices,
		// the decoration and the adapter.
		final HomePage homePage = (HomePage) SybeMexConfig.getPage(this);

		// Four spans per row: a quarter tile takes 1, a full tile or an ad takes 4, and anything
		// else takes 2.
		final GridLayoutManager tilesGrid = new GridLayoutManager(getContext(),4);
		tilesGrid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// The tile is read by adapter position, so the tiles list order must match the
				// adapter's items.
				Tile tile = homePage.tiles.get(position);
				// Any size other than QUARTER or FULL, including HALF, keeps this default of two
				// spans.
				int span = 2;
				if (tile.type == Tile.Type.STD_ADS) {
					span = 4;
				}else{
					if (tile.size == Tile.TileSize.QUARTER) {
						span = 1;
					} else if (tile.size == Tile.TileSize.FULL) {
						span = 4;
					}
				}

				return span;
			}
		});

		List<Tile> tiles = homePage.tiles;

		// On an empty page no column indices are assigned and the grid has no items.
		if (tiles.size() != 0){

			Tile previousTile = tiles.get(0);//take the first tile
			previousTile.columnIndex = 0;//set its position to column 0
			Tile.TileSize lastSize = previousTile.size;//initiate last size as the first tile size
			int widthCount = 1;//initiate width count to 1 which is the size of the first tile

			// Assigns columnIndex by walking the tiles in order. widthCount counts tiles placed in
			// the current row, not spans. Example with sizes Q,Q,Q,Q,H,H,H: the quarters get
			// columns 0,1,2,3. The first half starts a new row at 0 because its size differs, and
			// the second half gets column 1. The third half sees widthCount 2 and wraps to column
			// 0.
			for (int i = 1; i <tiles.size(); i++){

				Tile tile = tiles.get(i);//take tile at position i
				Tile.TileSize size = tile.size;//assign the tile size to size

				Boolean neverInCol = false;//neverInCol will be used to assign column index to the current tile

				neverInCol = (size!=lastSize);//tile should never be in current column if is the size different to the previous tile

				// A FULL tile after a non-FULL one is already forced onto a new row by the size
				// check above, so every FULL tile lands in column 0.
				if (size == Tile.TileSize.FULL){//if tile is full width always force it into a new row
					if (lastSize == Tile.TileSize.FULL){
						neverInCol = true;
					}
				}

				// A half tile joins a row only as its second tile; with widthCount 2 or more it
				// starts a new row.
				if (size == Tile.TileSize.HALF){
					if (widthCount>1){
						neverInCol = true;
					}
				}

				// Up to four quarter tiles share a row; the fifth sees widthCount 4 and wraps.
				if (size == Tile.TileSize.QUARTER){
					if (widthCount>3){
						neverInCol = true;
					}
				}

				// Ads stand alone: a new row starts both at the ad and at the tile after it.
				if (previousTile.type == Tile.Type.STD_ADS || tile.type == Tile.Type.STD_ADS){
					neverInCol = true;
				}

				// widthCount is reset to 0 and then raised to 1 below, so the new row counts this
				// tile.
				if (neverInCol){
					widthCount = 0;
					tile.columnIndex = 0;
				}else{
					tile.columnIndex = widthCount;
				}

				widthCount+=1;
				previousTile = tile;
				lastSize = size;
			}
		}

		recyclerView.setLayoutManager(tilesGrid);
		// A spacing of 30 px gives half gaps of 15 px. The decorator reads the columnIndex values
		// computed above, so that pass must run before layout.
		recyclerView.addItemDecoration(new RecyclerViewItemDecorator(30 , homePage.tiles));

		created = true;
		return v;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebinding all items recomputes their heights from the new screen width. The adapter is
		// only set in onResume, so this depends on a resume having run.
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		Util.logPageView(getActivity().getApplicationContext(), this);

		HomePage homePage = (HomePage) SybeMexConfig.getPage(this);
		// A fresh adapter is made on every resume, so all tiles are rebound each time the page
		// returns.
		adapter = new TileAdapter(getActivity(), homePage.tiles);

		recyclerView.setAdapter(adapter);
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropped so the fragment keeps no reference to the destroyed view hierarchy; onCreateView
		// builds a new one.
		recyclerView = null;
	}

	/**
	 * Adds gaps between tiles based on each tile's size, type and columnIndex. The spacing is
	 * split so that each of two neighbouring tiles gives half.
	 */
	public class RecyclerViewItemDecorator extends RecyclerView.ItemDecoration {
		private int spacing;
		private final List<Tile> tiles;

		public RecyclerViewItemDecorator(int spacing, List<Tile> tiles) {
			this.spacing = spacing;
			this.tiles = tiles;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

			// With spacing 30 this is 15; an odd spacing loses its remainder.
			int halfSpacing = spacing/2;
			// The layout position indexes the tiles list directly, so the list must match the
			// adapter's items.
			int position = parent.getChildLayoutPosition(view);

			final Tile tile = tiles.get(position);

			Boolean isFull = (tile.size == Tile.TileSize.FULL) || (tile.type == Tile.Type.STD_ADS);

			int colIndex = tile.columnIndex;

			// A full-width tile or an ad spans the whole row, so it gets no side insets; only the
			// first item gets the full top gap.
			if (isFull && position == 0) {
				outRect.top = spacing;
				outRect.left = 0;
				outRect.right = 0;
				outRect.bottom = halfSpacing;
			}
			else if (isFull && position != 0) {
				outRect.top = halfSpacing;
				outRect.left = 0;
				outRect.right = 0;
				outRect.bottom = halfSpacing;
			}
			else if (colIndex == 0){
				if (position == 0) {
					outRect.top = 0;
				} else {
					outRect.top = halfSpacing;
				}
				outRect.left = 0;
				outRect.right = halfSpacing;
				outRect.bottom = halfSpacing;
			}
			else{
				// Position 1 is taken to be the second tile of the first row, so like position 0
				// it gets no top gap.
				if (position == 1) {
					outRect.top = 0;
				} else {
					outRect.top = halfSpacing;
				}
				outRect.left = halfSpacing;
				outRect.right = 0;
				outRect.bottom = halfSpacing;
			}

		}
	}

	/**
	 * Maps each Tile to a holder and sets the item height. The list it is given is used for item
	 * count, view types and binding.
	 */
	private final class TileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public final int getItemCount() {
			return tiles.size();
		}

		@Override
		public final int getItemViewType(int position) {
			Tile tile = tiles.get(position);

			// View type numbers 0 to 10 must match the cases in onCreateViewHolder; an unlisted
			// type maps to 0, the alerts holder.
			switch(tile.type){
				case STD_ALERTS:
					return 0;
				case STD_FORECAST:
					return 1;
				case STD_RSS:
					return 2;
				case STD_TWITTER:
					return 3;
				case STD_MAP:
					return 4;
				case STD_WEB:
					return 5;
				case STD_EXTWEB:
					return 6;
				case STD_MEDIA:
					return 7;
				case STD_ADS:
					return 8;
				case STD_UGC:
					return 9;
				case STD_RSS_ARTICLE:
					return 10;
				default:
					return 0;
			}
		}

		private final List<Tile> tiles;
		private int screenWidth;
		private Activity activity;

		public TileAdapter(Activity activity, List<Tile> tiles){
			this.activity = activity;
			this.tiles = tiles;

			// Screen width in pixels is read here and again on each bind, so the bound value
			// follows rotations.
			DisplayMetrics dm = new DisplayMetrics();
			this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			this.screenWidth = dm.widthPixels;

		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			switch(viewType){
				case 0:
					return new AlertsTileViewHolder(parent, getActivity());
				case 1:
					return new MasterWeatherConditionViewHolder(parent, getActivity() );
				case 2:
					return new TabletFeedViewHolder(parent, getActivity() );
				case 3:
					return new TabletTwitterViewHolder(parent, getActivity() );
				case 4:
					return new WeatherMapViewHolder(parent, getActivity() );
				case 5:
					return new WebPageTileViewHolder(parent, getActivity() );
				case 6:
					return new ExternalWebPageViewHolder(parent, getActivity() );
				case 7:
					return new TabletMediaViewHolder(parent, getActivity() );
				case 8:
					return new AdTileViewHolder(parent, getActivity());
				case 9:
					return new UGCTileViewHolder(parent, getActivity());
				case 10:
					return new TabletArticleFeedViewHolder(parent, getActivity());
				default:
					return new UGCTileViewHolder(parent, getActivity());
			}
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

			// This cast holds only if every holder made by onCreateViewHolder extends
			// BaseTileViewHolder.
			BaseTileViewHolder baseHolder = (BaseTileViewHolder)holder;
			final ViewGroup.LayoutParams layoutParams = baseHolder.itemView.getLayoutParams();
			final Tile tile = tiles.get(position);
			// baseHolder.tile is read below, so onBindData must run before the height is worked
			// out.
			baseHolder.onBindData(tile);

			DisplayMetrics dm = new DisplayMetrics();
			this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			this.screenWidth = dm.widthPixels;

			// A non-ad tile's height is half the screen width at a 4:3 aspect, and full tiles add
			// 110 px. Example: a width of 1200 gives (600*3)/4 = 450 px, or 560 px for a full
			// tile. Integer division drops remainders.
			int aspectW = (4);
			int aspectH = (3);// aspect ratio size
			int margin = 110;
			int tHeight = 0;
			if (baseHolder.tile.type == Tile.Type.STD_ADS) {

				AdTileViewHolder tileView = (AdTileViewHolder)baseHolder;

				AdSize adSize = tileView.getAdSize((AdTile) tile);

				Context context = this.activity;

				final float density = context.getResources().getDisplayMetrics().density;

				// Ad heights are in dp, so they are scaled by density; a 50 dp banner at density 2
				// gives 100 px.
				layoutParams.height = (int)(adSize.getHeight() * density);

			} else {

				if (baseHolder.tile.size == Tile.TileSize.FULL){
					tHeight = ((this.screenWidth/2)*aspectH / aspectW) + margin;
					layoutParams.height = tHeight;
				}else{

					tHeight = ((this.screenWidth/2)*aspectH / aspectW);

					layoutParams.height = tHeight;
				}
			}

			baseHolder.itemView.setLayoutParams(layoutParams);

		}

		 /**
		  * Detach and recycle are forwarded so each holder subclass can release what it holds; the
		  * base versions do nothing.
		  */
		 @Override
		 public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
			 BaseTileViewHolder baseHolder = (BaseTileViewHolder)holder;
			 baseHolder.viewDetached();
		 }

		 @Override
		 public final void onViewRecycled(RecyclerView.ViewHolder holder) {
			 BaseTileViewHolder baseHolder = (BaseTileViewHolder)holder;
			 baseHolder.viewRecycled();
		 }
	}

	/**
	 * Shared holder: keeps the activity for resources and navigation, the bound tile, and a title
	 * view looked up by id.
	 */
	public static class BaseTileViewHolder extends RecyclerView.ViewHolder {

		protected TextView titleView;
		protected Tile tile;

		public Activity activity;

		public BaseTileViewHolder(View v, Activity activity) {
			super(v);
			this.activity = activity;

			// This is null when a layout has no tileTitle view. The Twitter holder checks for
			// null, while the other holders set its text directly.
			titleView = (TextView) itemView.findViewById(R.id.tileTitle);
		}

		public void onBindData(Tile t) {
			tile = t;
		}

		public void viewDetached() {}
		public void viewRecycled() {
		}

		/**
		 * Glide is only started on a usable context. Null, destroyed or finishing activities are
		 * refused, and any non-Activity context passes.
		 */
		public static boolean isValidContextForGlide(final Context context) {
			if (context == null) {
				return false;
			}
			if (context instanceof Activity) {
				final Activity activity = (Activity) context;
				if (activity.isDestroyed() || activity.isFinishing()) {
					return false;
				}
			}
			return true;
		}
	}

	//region ImageTileViewHolder
	public static class ImageTileViewHolder extends BaseTileViewHolder {

		public ImageTileViewHolder(ViewGroup parent, Activity a) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_image_tile, parent, false), a);
		}
	}//end ImageTileViewHolder
	//endregion

	//region AdTileViewHolder
	public static class AdTileViewHolder extends BaseTileViewHolder {

		private FrameLayout adContainer;
		private AdView adView = null;

		public AdTileViewHolder(ViewGroup parent, Activity a) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_ad_tile, parent, false), a);

			// adContainer is always null in a new holder, so the container is always looked up and
			// set to full width with wrapped height.
			if (null == adContainer) {
				adContainer = (FrameLayout) itemView.findViewById(R.id.adContainer);
				adContainer.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			}
		}

		@Override
		public void onBindData(Tile t) {
			super.onBindData(t);
			// The AdView is built only on the first bind of a holder; later binds of a recycled
			// holder keep the ad already loaded.
			if (null == adView) {

				AdTile adTile = (AdTile)t;

				String unitId = adTile.ad.key;

				AdSize adSize = getAdSize(adTile);

				adView = new AdView(activity);
				adView.setAdSize(adSize);
				adView.setAdUnitId(unitId);
				// The height matches the ad size in pixels for this activity, so the container
				// wraps the ad exactly.
				adView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(activity)));

				// Initiate a generic request to load it with an ad
				AdRequest.Builder builder = new AdRequest.Builder();

				// Get RevealMobile API key from resources
				String revealApiKey = activity.getString(R.string.revealApiKey);

				// RevealMobile and add personas from RevealMobile
				if( null != revealApiKey && revealApiKey.length() > 0) {
					// Personas are joined with commas and sent to AdMob as a network extra under
					// the "reveal" key.
					List<String> personas = Reveal.getInstance().getPersonas();
					Bundle extras = new Bundle();
					extras.putString("reveal", TextUtils.join(",", personas));
					builder.addNetworkExtras(new AdMobExtras(extras));

					// Add coarseness of user location
					LocationManager locationManager = LocationManager.getInstance();
					// The last known position is sent with 1000 m accuracy; if no position is
					// known, no location is set.
					LatLng latLng = locationManager.getLastKnownLocation(activity);
					if (null != latLng) {
						Location location = new Location("");
						location.setLatitude(latLng.latitude);
						location.setLongitude(latLng.longitude);
						location.setAccuracy(1000);
						builder.setLocation(location);
					}
				}

				// Add test devices
				builder.addTestDevice("TEST_EMULATOR"); //emulator
				builder.addTestDevice("5D7BE534B4C117E1D0F292BD81420B75");
				builder.addTestDevice("1003CD5BCAA149A8B454DEADCB8EADAB");
				builder.addTestDevice("DF01745A841758BAF8D404CF7543F062");

				// Start loading the ad in the background.
				adView.loadAd(builder.build());

				// The view is added after loadAd, so it joins the container while its ad loads.
				adContainer.addView(adView);
			}
		}

		/**
		 * Picks the ad size. With no activity it returns BANNER. In tablet mode a resource flag
		 * chooses between LEADERBOARD and BANNER. On phones the tile's adSize maps FULL to
		 * MEDIUM_RECTANGLE, DOUBLE to LARGE_BANNER and anything else to BANNER. The bind height
		 * and the AdView both call this, so they agree.
		 */
		public AdSize getAdSize(AdTile adTile) {
			if (null == activity) {
				return AdSize.BANNER;
			} else {
				Resources resources = activity.getResources();
				if (resources.getBoolean(R.bool.tablet_mode)) {
					if (resources.getBoolean( R.bool.adsize_leaderboard)) {
						return AdSize.LEADERBOARD;
					} else {
						return AdSize.BANNER;
					}
				} else {
					if (adTile.adSize == AdTile.AdTileSize.FULL){
						return AdSize.MEDIUM_RECTANGLE;
					} else if (adTile.adSize == AdTile.AdTileSize.STANDARD){
						return AdSize.BANNER;
					} else if (adTile.adSize == AdTile.AdTileSize.DOUBLE){
						return AdSize.LARGE_BANNER;
					} else {
						return AdSize.BANNER;
					}
				}
			}
		}
	}
	//endregion


	//region UGCTileViewHolder
	public static class UGCTileViewHolder extends BaseTileViewHolder {
		protected RelativeLayout rootLayout;
		protected ImageView imageView;

		public UGCTileViewHolder(ViewGroup parent, Activity a) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_ugc_tile, parent, false), a);

			rootLayout = (RelativeLayout) itemView.findViewById(R.id.root_layout_ugc_tile);
			imageView = (ImageView) itemView.findViewById(R.id.image_tile_view);
		}

		@Override
		public void onBindData(Tile t) {
			super.onBindData(t);
			// The listener is replaced on each bind; a tap asks the application to open the UGC
			// tab.
			rootLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					launch();
				}
			});
			setBGImage(this.activity.getResources().getConfiguration().orientation);
			// The title is always the share string and is not taken from the tile.
			titleView.setText(R.string.share);
		}

		protected void launch() {
			SybeMexApplication app = SybeMexApplication.getInstance();
			app.requestTab(SybeMexApplication.TabType.STD_UGC);
		}

		/**
		 * Loads the tile's image for the orientation and caches the decoded bitmap on the tile, so
		 * later binds skip decoding. The one cached bitmap serves both orientations, so whichever
		 * image loads first is also shown after a rotation.
		 */
		protected void setBGImage(int orientation){

			UGCTile ugcTile = (UGCTile)tile;
			String path = ugcTile.image;
			String landscape_path = ugcTile.landscape_image;
			Bitmap bmp = ((UGCTile) this.tile).bitmap;

			// Landscape, square and unknown orientations prefer landscape_image and fall back to
			// image. If both paths are null the view is left unchanged.
			switch(orientation){
				case Configuration.ORIENTATION_PORTRAIT:
					if(path != null){
						if(bmp == null){
							bmp = Json.load_bitmap_from_filepath(path, this.activity);
							ugcTile.bitmap = bmp;
						}
						if(bmp != null){
							imageView.setImageBitmap(bmp);
						}
					}
					break;

				case Configuration.ORIENTATION_LANDSCAPE :
				case Configuration.ORIENTATION_SQUARE :
				default:
					if(landscape_path != null){
						if(bmp == null){
							bmp = Json.load_bitmap_from_filepath(landscape_path, this.activity);
							ugcTile.bitmap = bmp;
						}
						if(bmp != null){
							imageView.setImageBitmap(bmp);
						}
					}else if(path != null){
						if(bmp == null){
							bmp = Json.load_bitmap_from_filepath(path, this.activity);
							ugcTile.bitmap = bmp;
						}
						if(bmp != null){
							imageView.setImageBitmap(bmp);
						}
					}
					break;
			}
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
	}
	//endregion

	//region AlertsTileViewHolder
	public static class AlertsTileViewHolder extends BaseTileViewHolder {

		protected RelativeLayout rootLayout;
		protected ImageView imageView;

		/**
		 * lastOrientation starts at -1, which matches no orientation, so the first bind always
		 * loads the image.
		 */
		int lastOrientation = -1;
		Boolean bgLoaded = false;

		public AlertsTileViewHolder(ViewGroup parent, Activity a) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_alerts_tile, parent, false), a);

			rootLayout = (RelativeLayout) itemView.findViewById(R.id.root_layout_alerts_tile);
			imageView = (ImageView) itemView.findViewById(R.id.image_tile_view);
		}

		@Override
		public void onBindData(Tile t) {
			super.onBindData(t);

			rootLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					launch();
				}
			});

			if (null != activity) {
				setBGImage(activity.getResources().getConfiguration().orientation);
			}

			AlertsTile alertsTile = (AlertsTile)t;

			titleView.setText(alertsTile.label);
		}

		protected void launch() {
			SybeMexApplication app = SybeMexApplication.getInstance();
			app.requestTab(SybeMexApplication.TabType.STD_ALERTS);
		}

		protected void setBGImage(int orientation){

			// A rotation clears bgLoaded so the image is applied again; binds in the same
			// orientation skip the work.
			if (orientation != lastOrientation) {
				bgLoaded = false;
			}

			if (!bgLoaded) {

				AlertsTile alertsTile = (AlertsTile)tile;
				String path = alertsTile.image;
				String landscape_path = alertsTile.landscape_image;
				Bitmap bmp = ((AlertsTile) this.tile).bitmap;

				switch (orientation) {
					case Configuration.ORIENTATION_PORTRAIT:
						if (path != null) {
							if (bmp == null) {
								bmp = Json.load_bitmap_from_filepath(path, this.activity);
								alertsTile.bitmap = bmp;
							}
							if (bmp != null) {
								imageView.setImageBitmap(bmp);
							}
						}
						break;

					case Configuration.ORIENTATION_LANDSCAPE:
					case Configuration.ORIENTATION_SQUARE:
					default:
						if (landscape_path != null) {
							if (bmp == null) {
								bmp = Json.load_bitmap_from_filepath(landscape_path, this.activity);
								alertsTile.bitmap = bmp;
							}
							if (bmp != null) {
								imageView.setImageBitmap(bmp);
							}
						} else if (path != null) {
							if (bmp == null) {
								bmp = Json.load_bitmap_from_filepath(path, this.activity);
								alertsTile.bitmap = bmp;
							}
							// In this fallback the image is shown through Glide from the path,
							// while the bitmap is still decoded and cached on the tile.
							if (bmp != null && isValidContextForGlide(activity)) {
								Glide.with(activity)
										.load(path)
										.into(imageView);
							}
						}
						break;
				}
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				bgLoaded = true;
			}
			lastOrientation = orientation;
		}
	}
	//endregion

	//region WebPageTileViewHolder
	public static class WebPageTileViewHolder extends ImageTileViewHolder {

		protected ImageView imageView;
		int lastOrientation = -1;
		Boolean bgLoaded = false;

		public WebPageTileViewHolder(ViewGroup parent, Activity a) {
			super(parent, a);

			imageView = (ImageView) itemView.findViewById(R.id.image_tile_view);
		}

		@Override
		public void onBindData(Tile t) {
			super.onBindData(t);

			if (null != activity) {
				setBGImage(activity.getResources().getConfiguration().orientation);
			}

			itemView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					launch();
				}
			});

			WebViewTile webTile = (WebViewTile)t;

			titleView.setText(webTile.label);
		}

		protected void launch() {
			// The hosting activity must implement Util.PageRequestHandler. The URL goes under the
			// "url" key and the label becomes the page title.
			Util.PageRequestHandler activity = (Util.PageRequestHandler)this.activity;
			WebViewTile tile = (WebViewTile)this.tile;
			Bundle bundle = new Bundle();
			bundle.putString("url", tile.www.url);
			activity.showWebPage(bundle, tile.label);
		}

		protected void setBGImage(int orientation){

			// bgLoaded is cleared on every call, so the image is applied on each bind.
			bgLoaded = false;

			if (!bgLoaded) {
				WebViewTile tile = (WebViewTile)this.tile;
				Bundle args = new Bundle();
				args.putString("url", tile.www.url);
				args.putString("image", tile.image);
				args.putString("landscape_image", tile.landscape_image);
				args.putString("size", this.tile.getSizeString());

				String path = tile.image;
				String landscape_path = tile.landscape_image;
				Bitmap bmp = tile.bitmap;

				switch (orientation) {
					case Configuration.ORIENTATION_PORTRAIT:
						if (path != null) {
							if (bmp == null) {
								bmp = Json.load_bitmap_from_filepath(path, this.activity);
								tile.bitmap = bmp;
							}
							if (bmp != null) {
								imageView.setImageBitmap(bmp);
							}
						}
						break;

					case Configuration.ORIENTATION_LANDSCAPE:
					case Configuration.ORIENTATION_SQUARE:
					default:
						if (landscape_path != null) {
							if (bmp == null) {
								bmp = Json.load_bitmap_from_filepath(landscape_path, this.activity);
								tile.bitmap = bmp;
							}
							if (bmp != null) {
								imageView.setImageBitmap(bmp);
							}
						} else if (path != null) {
							if (bmp == null) {
								bmp = Json.load_bitmap_from_filepath(path, this.activity);
								tile.bitmap = bmp;
							}
							if (bmp != null) {
								imageView.setImageBitmap(bmp);
							}
						}
						break;
				}
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				bgLoaded = true;
			}
			lastOrientation = orientation;
		}
	}
	//endregion

	//region TwitterTileViewHolder
	public static class TabletTwitterViewHolder extends BaseTileViewHolder {

		protected static String TAG = "TabletTwitterTile";

		TextView captionView;

		public TabletTwitterViewHolder(ViewGroup parent, Activity a) {
			super(LayoutInflater.from(parent.getContext()).inflate(R.layout.tablet_twitter_tile, parent, false), a);
			captionView = (TextView) itemView.findViewById(R.id.txtCaption);
		}

		@Override
		public void onBindData(Tile t) {
			super.onBindData(t);
			TwitterTile tile = (TwitterTile)t;
			// These null checks cover layouts that lack these views.
			if (null != captionView) {
				captionView.setText(tile.text);
			}
			if (null != titleView) {
				titleView.setText(tile.title);
			}

			itemView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					launch();
				}
			});
		}

		protected void launch() {

			TwitterTile twitterTile = (TwitterTile)this.tile;
			SybeMexApplication app = SybeMexApplication.getInstance();
			// The tile's twitter id is resolved through the config map; if the id is unknown, a
			// tap does nothing.
			SybeMexConfig.Twitter tw = app.config.twitter_map.get(twitterTile.twitter.id);

			if (null != tw){

				TabletWebView fragment = new TabletTwitterView();
				Bundle args = new Bundle();
				args.putString("title", twitterTile.title);
				args.putString("twitter", tw.id);
				fragment.setArguments(args);

				Util.PageRequestHandler activity = (Util.PageRequestHandler)this.activity;

				activity.showTwitterPage(args, twitterTile.title );
			}
		}
	}

	/**
	 * Works like the web page tile, but a tap opens the URL in an external app through ACTION_VIEW
	 * instead of the in-app page.
	 */
	public static class ExternalWebPageViewHolder extends WebPageTileViewHolder {
		public ExternalWebPageViewHolder(ViewGroup parent, Activity a) {
			super(parent, a);
		}

		@Override
		protected void launch() {
			WebViewTile webViewTile = (WebViewTile)this.tile;
			Intent new_intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(webViewTile.www.url));
			// startActivity throws ActivityNotFoundException if no installed app handles the URL.
			activity.startActivity(new_intent);
		}
	}
	//endregion

	//region WeatherMapViewHolder
	public static class WeatherMapViewHolder extends ImageTileViewHolder {

		protected ImageView imageView;
		private SybeMexApplication app;

		/**
		 * Read in a field initializer, which runs after the base constructor has set activity. It
		 * is read only once per holder, so after the first bind lastOrientation equals it and the
		 * map image loads once per holder.
		 */
		int orientation = this.activity.getResources().getConfiguration().orientation;
		int lastOrientation = -1;
		Boolean bgLoaded = false;

		TextView captionView;

		public WeatherMapViewHolder(ViewGroup parent, Activity a) {
			super(parent, a);
			captionView = (TextView) itemView.findViewById(R.id.image_tile_caption);
			imageView = (ImageView) itemView.findViewById(R.id.image_tile_view);
		}

		@Override
		public void onBindData(Tile t) {
			super.onBindData(t);

			app = SybeMexApplication.getInstance();

			MapTile mapTile = (MapTile)t;

			captionView.setText(mapTile.label);
			titleView.setText(mapTile.label);

			if (orientation != lastOrientation) {
				bgLoaded = false;
			}

			if (!bgLoaded) {

				if (isValidContextForGlide(activity)) {
					// Loads a bundled drawable, so the image needs no tile data.
					Glide.with(activity)
							.load(R.drawable.weathermap_image)
							.into(imageView);
				}
				bgLoaded = true;
			}
			lastOrientation = orientation;

			// app is assigned earlier in this bind, so it is set by the time a tap requests the
			// map tab.
			itemView.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					app.requestTab(SybeMexApplication.TabType.STD_MAP);
				}
			});

		}
	}
	//endregion

}
