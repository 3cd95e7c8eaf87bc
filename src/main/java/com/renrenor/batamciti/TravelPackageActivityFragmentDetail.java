/*
 * Builds the detail screen for one travel package held by the host TravelPackageActivity.
 * onCreateView finds the fixed views and then calls renderLayout, which fills the photo, texts,
 * ratings and booking area. It then appends optional related-places, reviews and likes, and
 * bottom-margin blocks to one shared TableLayout, in that order. The fragment registers itself
 * with the activity, and updateUserReviews and UpdateUserLikes are public so the review and like
 * rows can be redrawn from the same model later. Several click handlers pass data to the next
 * screen through static fields on MainActivity instead of intent extras.
 */
package com.renrenor.batamciti;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.model.ReviewModel;
import com.renrenor.batamciti.model.TravelPackageModel;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class TravelPackageActivityFragmentDetail extends SherlockFragment {

	private RatingBar rbUserRating, rbEditorRating;
	private TextView tvViewAllReviews, tvCountReview, tvCountLike, tvName,
			tvAutoConfirmed, tvPicCount, tvUserLastReview, tvStartPrice,
			tvDiscountInfo, tvEditorReview, tvDescription, tvTerms, tvItinerary,
			tvBookingWithoutPayment;
	private TableLayout tbLayout;
	private ImageView imgPhoto, imgViewMore;
	private Button btnBooking;
	private LinearLayout panelBookingInfo;

	/**
	 * Model read once from the host activity in onCreateView; every render method and click
	 * handler reads it, and updateUserReviews clears its my-review value after showing it.
	 */
	private TravelPackageModel mData;
	private TravelPackageActivity mActivity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);

		mActivity = (TravelPackageActivity) getActivity();
		// mData must be set before renderLayout runs, because every render step reads it, so the
		// activity has to hold its data by the time this view is created.
		mData = mActivity.getData();

		View v = inflater.inflate(R.layout.fragment_travelpackagedetail,
				container, false);

		tbLayout = (TableLayout) v.findViewById(R.id.tbLayout);

		imgPhoto = (ImageView) v.findViewById(R.id.imgPhoto);
		imgViewMore = (ImageView) v.findViewById(R.id.imgViewMore);
		tvPicCount = (TextView) v.findViewById(R.id.tvPicCount);
		tvName = (TextView) v.findViewById(R.id.tvName);
		tvDescription = (TextView) v.findViewById(R.id.tvDescription);
		tvEditorReview = (TextView) v.findViewById(R.id.tvEditorReview);
		tvTerms = (TextView) v.findViewById(R.id.tvTerms);
		tvItinerary = (TextView) v.findViewById(R.id.tvItinerary);
		rbEditorRating = (RatingBar) v.findViewById(R.id.rbEditorRating);
		rbEditorRating.setIsIndicator(true);
		tvStartPrice = (TextView) v.findViewById(R.id.tvStartPrice);
		tvDiscountInfo = (TextView) v.findViewById(R.id.tvDiscountInfo);
		btnBooking = (Button) v.findViewById(R.id.btnBooking);

		panelBookingInfo = (LinearLayout) v.findViewById(R.id.panelBookingInfo);
		tvAutoConfirmed = (TextView) v.findViewById(R.id.tvAutoConfirmed);
		tvBookingWithoutPayment = (TextView) v
				.findViewById(R.id.tvBookingWithoutPayment);

		MainActivity.LOGIN_TO_ACCOUNT = false;

		// renderLayout needs the views found above. It runs before setFragmentDetail, so the
		// activity receives this fragment only after the review and like views exist.
		renderLayout(inflater);
		mActivity.setFragmentDetail(this);
		super.onCreateView(inflater, container, savedInstanceState);
		return v;

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private int getDisplayWidth() {
		int x = 0;
		Point size = new Point();
		WindowManager w = getActivity().getWindowManager();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(size);
			x = size.x;

		} else {
			Display d = w.getDefaultDisplay();
			x = d.getWidth();
		}

		return x;
	}

	/**
	 * renderGeneral fills views already in the main layout. The other three inflate and attach
	 * their parts to tbLayout, so this call order is the on-screen order of those blocks.
	 */
	private void renderLayout(LayoutInflater inflater) {
		renderGeneral();
		renderRelatedPlaces(inflater);
		renderUserReviews(inflater);
		renderBottomMargin(inflater);
	}

	/** The reviews and likes block, filled by updateUserReviews and UpdateUserLikes. */
	private void renderUserReviews(LayoutInflater inflater) {
		// With attachToRoot true, inflate returns tbLayout itself, so the lookups below search the
		// whole table and rely on these ids being unique in it.
		View v = inflater.inflate(R.layout.part_place_userreviews, tbLayout, true);
		tvCountLike = (TextView) v.findViewById(R.id.tvCountLike);
		tvCountReview = (TextView) v.findViewById(R.id.tvCountReview);
		tvUserLastReview = (TextView) v.findViewById(R.id.tvUserLastReview);
		rbUserRating = (RatingBar) v.findViewById(R.id.rbUserRating);
		rbUserRating.setIsIndicator(true);
		tvViewAllReviews = (TextView) v.findViewById(R.id.tvViewUserReviews);
		tvViewAllReviews.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TravelPackageReviewsActivity.class);
				intent.putExtra("id", mData.getID());
				startActivity(intent);
			}
		});
		updateUserReviews();
		UpdateUserLikes();
	}

	private void renderGeneral() {
		AQuery aq = new AQuery(getActivity());
		// Chooses the picture variant by screen width. For example, a 720-pixel-wide display loads
		// getPhotoS and a 480-pixel one loads getPhotoT. The AQuery flags turn on memory and file
		// caching with no target width, and no_photo is shown as the fallback.
		if(getDisplayWidth() >= 600){
			aq.id(imgPhoto).image(mData.getPhotoS(), true, true, 0, R.drawable.no_photo);
		}else{
			aq.id(imgPhoto).image(mData.getPhotoT(), true, true, 0, R.drawable.no_photo);
		}
		

		// The more-photos marker appears only for two or more gallery images. Counts under ten get
		// a leading space, so 5 shows as " 5" and 12 as "12".
		if (mData.getGalleries().length > 1) {
			imgViewMore.setVisibility(View.VISIBLE);
			if (mData.getGalleries().length > 9) {
				tvPicCount.setText(String.format("%d",
						mData.getGalleries().length));
			} else {
				tvPicCount.setText(String.format(" %d",
						mData.getGalleries().length));
			}

		} else {
			imgViewMore.setVisibility(View.GONE);
		}

		imgPhoto.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// GalleryActivity gets its images from this static field, so the field must be set
				// before the activity starts.
				MainActivity.CURRENT_GALLERIES = mData.getGalleries();
				Intent intent = new Intent(getActivity(), GalleryActivity.class);
				startActivity(intent);
			}
		});

		tvName.setText(mData.getTitle());

		// An empty editor review hides the text view; any other text is wrapped in double quotes.
		if (mData.getEditorReview().length() > 0) {
			tvEditorReview.setText(String.format("\"%s\"",
					mData.getEditorReview()));
		} else {
			tvEditorReview.setVisibility(View.GONE);
		}

		tvDescription.setText(mData.getDescription());
		tvTerms.setText(mData.getTerms());
		tvItinerary.setText(mData.getItinerary());
		rbEditorRating.setRating(mData.getEditorRating());

		// Booking UI appears only when the flag is exactly 1; any other value hides both the
		// button and the info panel. Inside, the panel is hidden when neither flag is 1, and
		// otherwise each label follows its own flag. The panel is never set VISIBLE here, so it
		// keeps its layout visibility.
		if (mData.getAcceptBooking() != 1) {
			panelBookingInfo.setVisibility(View.GONE);
			btnBooking.setVisibility(View.GONE);
		} else {
			btnBooking.setVisibility(View.VISIBLE);

			if (mData.getAutoConfirmed() == 1
					|| mData.getBookingWithoutPayment() == 1) {

				if (mData.getAutoConfirmed() == 1) {
					tvAutoConfirmed.setVisibility(View.VISIBLE);
				} else {
					tvAutoConfirmed.setVisibility(View.GONE);
				}

				if (mData.getBookingWithoutPayment() == 1) {
					tvBookingWithoutPayment.setVisibility(View.VISIBLE);
				} else {
					tvBookingWithoutPayment.setVisibility(View.GONE);
				}

			} else {
				panelBookingInfo.setVisibility(View.GONE);
			}

			// Both strings use the model's preformatted price and discount values.
			tvStartPrice.setText(String.format("From %s",
					mData.getFPricePublished()));
			tvDiscountInfo.setText(String.format("Save %s",
					mData.getFDiscountPercent()));
			btnBooking.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						// Reads the stored user object. An empty object counts as not logged in
						// and opens the login screen with a session-expired toast. Otherwise the
						// package goes into the static ORDER_CURRENT_TRAVEL_PACKAGE before the
						// order form opens. A JSONException is only printed, and the user sees
						// nothing.
						JSONObject juser = JSONSharedPreferences
								.loadJSONObject(getActivity(),
										MainActivity.PREF_NAME,
										MainActivity.PREF_KEY_USER);
						if (juser.length() == 0) {
							// Please login (booking)
							Intent intent = new Intent(getActivity(),
									LoginActivity.class);
							startActivity(intent);

							Toast.makeText(
									getActivity(),
									getString(R.string.error_account_session_expiry),
									Toast.LENGTH_SHORT).show();
						} else {
							// set static var
							MainActivity.ORDER_CURRENT_TRAVEL_PACKAGE = mData;

							// goto booking form
							Intent intent = new Intent(getActivity(),
									OrderTravelPackageActivity.class);
							startActivity(intent);

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});
		}

	}

	/**
	 * Count at which the footer link switches from the map to the full list; at most four places
	 * get slots on this screen.
	 */
	private static int PLACES_LIMIT = 5;

	private void renderRelatedPlaces(LayoutInflater inflater) {
		// The block is added only when at least one related place exists. Slot 1 is always filled.
		// Each later slot is checked only when the one before it exists. With 3 places, slots 1–3
		// are filled and slot 4 is set INVISIBLE, which still takes up its space. With 1 place,
		// only slot 2 is set INVISIBLE, and slots 3 and 4 keep their layout visibility.
		if (mData.getRelatedPlaces().length > 0) {
			View v = inflater.inflate(R.layout.part_place_relatedplaces,
					tbLayout, true);
			ImageView ivRelatedPlace1 = (ImageView) v
					.findViewById(R.id.ivRelatedPlace1);
			TextView tvRelatedPlacesTitle = (TextView) v
					.findViewById(R.id.tvRelatedPlacesTitle);
			TextView tvRelatedPlace1 = (TextView) v
					.findViewById(R.id.tvRelatedPlace1);

			RelativeLayout rlRelatedPlace1 = (RelativeLayout) v
					.findViewById(R.id.rlRelatedPlace1);
			RelativeLayout rlRelatedPlace2 = (RelativeLayout) v
					.findViewById(R.id.rlRelatedPlace2);
			RelativeLayout rlRelatedPlace3 = (RelativeLayout) v
					.findViewById(R.id.rlRelatedPlace3);
			RelativeLayout rlRelatedPlace4 = (RelativeLayout) v
					.findViewById(R.id.rlRelatedPlace4);

			tvRelatedPlacesTitle.setText(R.string.places_in_itinerary);
			rlRelatedPlace1.setVisibility(View.VISIBLE);

			final TextView tvRelatedPlacesShowMapList = (TextView) v
					.findViewById(R.id.tvRelatedPlacesShowMapList);
			// Declared final so the click listeners below can capture it; each listener sends its
			// own PlaceShortModel as the "shortdata" extra.
			final PlaceShortModel[] relatedPlaces = mData.getRelatedPlaces();
			AQuery aq = new AQuery(getActivity());
			
			aq.id(ivRelatedPlace1).image(relatedPlaces[0].getPhotoT(), true, true, 0, R.drawable.no_photo);
			
			ivRelatedPlace1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), PlaceActivity.class);
					i.putExtra("shortdata", relatedPlaces[0]);
					startActivity(i);
				}
			});

			tvRelatedPlace1.setText(relatedPlaces[0].getName());

			if (relatedPlaces.length > 1) {
				ImageView ivRelatedPlace2 = (ImageView) v
						.findViewById(R.id.ivRelatedPlace2);
				TextView tvRelatedPlace2 = (TextView) v
						.findViewById(R.id.tvRelatedPlace2);
				rlRelatedPlace2.setVisibility(View.VISIBLE);
				aq.id(ivRelatedPlace2).image(relatedPlaces[1].getPhotoT(), true, true, 0, R.drawable.no_photo);
				ivRelatedPlace2.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent i = new Intent(getActivity(),
								PlaceActivity.class);
						i.putExtra("shortdata", relatedPlaces[1]);
						startActivity(i);

					}
				});
				tvRelatedPlace2.setText(relatedPlaces[1].getName());

				if (relatedPlaces.length > 2) {
					ImageView ivRelatedPlace3 = (ImageView) v
							.findViewById(R.id.ivRelatedPlace3);
					TextView tvRelatedPlace3 = (TextView) v
							.findViewById(R.id.tvRelatedPlace3);
					rlRelatedPlace3.setVisibility(View.VISIBLE);
					aq.id(ivRelatedPlace3).image(relatedPlaces[2].getPhotoT(), true, true, 0, R.drawable.no_photo);
					ivRelatedPlace3.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							Intent i = new Intent(getActivity(),
									PlaceActivity.class);
							i.putExtra("shortdata", relatedPlaces[2]);
							startActivity(i);

						}
					});
					tvRelatedPlace3.setText(relatedPlaces[2].getName());

					if (relatedPlaces.length > 3) {
						ImageView ivRelatedPlace4 = (ImageView) v
								.findViewById(R.id.ivRelatedPlace4);
						TextView tvRelatedPlace4 = (TextView) v
								.findViewById(R.id.tvRelatedPlace4);
						rlRelatedPlace4.setVisibility(View.VISIBLE);
						aq.id(ivRelatedPlace4).image(relatedPlaces[3].getPhotoT(), true, true, 0, R.drawable.no_photo);
						ivRelatedPlace4.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent i = new Intent(getActivity(),
										PlaceActivity.class);
								i.putExtra("shortdata", relatedPlaces[3]);
								startActivity(i);

							}
						});
						tvRelatedPlace4.setText(relatedPlaces[3].getName());

					} else {
						rlRelatedPlace4.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				rlRelatedPlace2.setVisibility(View.INVISIBLE);
			}

			// Five or more places show "view all" and open the list screen; fewer show "show map".
			// Both put the full array in the static MAP_PLACES. For example, with 6 places the
			// list gets all 6 even though only 4 slots are drawn here.
			if (mData.getRelatedPlaces().length >= PLACES_LIMIT) {
				tvRelatedPlacesShowMapList.setText(R.string.view_all);
				tvRelatedPlacesShowMapList.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						MainActivity.MAP_PLACES = mData.getRelatedPlaces();
						Intent i = new Intent(getActivity(),
								TravelPackageRelatedPlacesActivity.class);
						startActivity(i);
					}

				});
			} else {
				tvRelatedPlacesShowMapList.setText(R.string.show_map);
				tvRelatedPlacesShowMapList.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						MainActivity.MAP_PLACES = mData.getRelatedPlaces();
						final Intent intent = new Intent(getActivity(),
								PlaceMapActivity.class);
						startActivity(intent);

					}
				});
			}
		}
	}

	/**
	 * Redraws the review row from mData. Any pending own review is shown once and then cleared
	 * from the model, so the next call shows the first fetched review instead. If the total is
	 * positive but the reviews array is null or empty, the last-review text is left unchanged.
	 */
	public void updateUserReviews() {
		if (mData.getReviewerTotal() > 0) {
			tvCountReview.setText(String.format("%d review(s)",
					mData.getReviewerTotal()));
			rbUserRating.setRating(mData.getReviewerRating());
			tvViewAllReviews.setVisibility(View.VISIBLE);

			if (mData.getMyReview() != null) {
				tvUserLastReview.setText(String.format("You : %s",
						mData.getMyReview()));

				mData.setMyReview(null);
			} else {
				// user reviews
				ReviewModel[] reviews = mData.getReviews();

				if (reviews != null && reviews.length > 0) {
					tvUserLastReview.setText(String.format("%s : %s",
							reviews[0].getUserName(),
							reviews[0].getComment()));
				}
			}

		} else {
			// Zero reviewers: the count is blanked, a no-review message is shown and the link to
			// all reviews is hidden.
			tvCountReview.setText(R.string.empty);
			tvUserLastReview.setText(R.string.no_review);
			tvViewAllReviews.setVisibility(View.GONE);
		}

	}

	/**
	 * Fills the likes label through a format string resource that takes the count; a count of zero
	 * or less hides the label.
	 */
	public void UpdateUserLikes() {
		if (mData.getTotalLikes() > 0) {
			tvCountLike.setText(String.format(
					getString(R.string.total_peoples_liked_this_place),
					mData.getTotalLikes()));
			tvCountLike.setVisibility(View.VISIBLE);
		} else
			tvCountLike.setVisibility(View.GONE);
	}

	private void renderBottomMargin(LayoutInflater inflater) {
		// Added last so the margin sits below the reviews block in tbLayout.
		inflater.inflate(R.layout.part_bottom_margin, tbLayout, true);

	}

}
