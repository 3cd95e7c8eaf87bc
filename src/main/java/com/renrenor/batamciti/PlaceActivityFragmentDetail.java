/*
 * Shows the detail screen of one place inside PlaceActivity. It takes the PlaceModel the activity
 * holds and fills a fixed header: photo, contact links, ratings, address, facilities, terms and
 * booking panel. It then appends optional sections to a TableLayout, choosing which ones and their
 * order by whether the place's parent category ID equals "TPS". Each list section is added only
 * when its array is non-empty, shows up to four entries, and each entry opens another
 * PlaceActivity. Taps hand data on either as intent extras or through static fields on
 * MainActivity that the started screen reads. Once its views exist the fragment registers itself
 * with the activity, which can later call updateUserReviews and UpdateUserLikes to refresh the
 * review block in place.
 */
package com.renrenor.batamciti;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.renrenor.batamciti.model.PlaceModel;
import com.renrenor.batamciti.model.PlaceShortModel;
import com.renrenor.batamciti.model.ReviewModel;
import com.renrenor.batamciti.model.TransportCategoryModel;
import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ActionBarSherlock fragment; its state is the bound views, the host activity and the place
 * model, all set in onCreateView and in the render helpers it calls.
 */
public class PlaceActivityFragmentDetail extends SherlockFragment {

	// widgets
	private TableLayout tbLayout;
	/**
	 * Header views come from fragment_placedetail and are looked up once in onCreateView;
	 * renderGeneral then decides the text, visibility and click target of each one.
	 */
	private ImageView imgPhoto;
	private ImageView imgViewMore;
	private TextView tvPicCount;
	private TextView tvName;
	private TextView tvCall;
	private TextView tvEmail;
	private TextView tvWebsite;
	private TextView tvEditorReview;
	private TextView tvDescription;
	private TextView tvAddress;
	private TextView tvArea;
	private TextView tvInLocation;
	private View vwFacilities;
	private TextView hdFacilities;
	private TextView tvFacilities;
	private TextView tvTerms;
	/**
	 * tvViewAllReviews, tvUserLastReview, tvCountReview, tvCountLike and rbUserRating are not
	 * bound in onCreateView but by renderUserReviews, because they belong to the
	 * part_place_userreviews layout; they stay null until that method runs.
	 */
	private TextView tvViewAllReviews;
	private View vwTerms;
	private TextView hdTerms;
	private TextView tvUserLastReview;
	private TextView tvCountReview;
	private TextView tvCountLike;
	private RatingBar rbStarRating;
	private RatingBar rbUserRating;
	private RatingBar rbEditorRating;
	/**
	 * bgSale, panelSale and panelBookingInfo are switched together by the acceptBooking flag;
	 * panelBookingInfo can then be hidden again on its own by the two booking flags.
	 */
	private LinearLayout bgSale;
	private LinearLayout panelStarRating;
	private RelativeLayout panelSale;
	private LinearLayout panelBookingInfo;
	private TextView tvStartPrice;
	private TextView tvDiscountInfo;
	private Button btnBooking;
	private TextView tvAutoConfirmed;
	private TextView tvBookingWithoutPayment;

	/**
	 * Host activity, cast once; the cast throws if the fragment is attached to any other activity
	 * type. It supplies both the full model and the short model used as the "currentplace" extra.
	 */
	private PlaceActivity mActivity;
	/**
	 * Full model of the place on screen; besides onCreateView, only updateUserReviews reassigns
	 * it, by re-reading from the activity.
	 */
	private PlaceModel mData;

	/**
	 * Threshold for the view-all link, while each section has only four slots. With 5 or more
	 * items the first four are shown and the link opens the full list; with exactly 4 all four are
	 * shown and the link opens the map instead.
	 */
	private static int PLACES_LIMIT = 5;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registers the fragment to take part in the activity's options menu.
		setHasOptionsMenu(true);

		// getData must already return a loaded model, since every render step below dereferences
		// mData and its arrays without a null check on the model itself.
		mActivity = (PlaceActivity) getActivity();
		mData = mActivity.getData();

		// Not attached here, because the fragment manager adds the returned view to the container;
		// the section helpers, in contrast, attach straight into tbLayout.
		View v = inflater.inflate(R.layout.fragment_placedetail, container,
				false);
		// tbLayout is the single container every render helper appends its section to, so it must
		// be bound before any of them runs.
		tbLayout = (TableLayout) v.findViewById(R.id.tbLayout);
		imgPhoto = (ImageView) v.findViewById(R.id.imgPhoto);
		imgViewMore = (ImageView) v.findViewById(R.id.imgViewMore);
		tvPicCount = (TextView) v.findViewById(R.id.tvPicCount);
		tvName = (TextView) v.findViewById(R.id.tvName);
		tvCall = (TextView) v.findViewById(R.id.tvCall);
		tvEmail = (TextView) v.findViewById(R.id.tvEmail);
		tvWebsite = (TextView) v.findViewById(R.id.tvWebsite);
		tvEditorReview = (TextView) v.findViewById(R.id.tvEditorReview);
		tvDescription = (TextView) v.findViewById(R.id.tvDescription);
		tvAddress = (TextView) v.findViewById(R.id.tvAddress);
		tvArea = (TextView) v.findViewById(R.id.tvArea);
		tvInLocation = (TextView) v.findViewById(R.id.tvInLocation);
		vwFacilities = v.findViewById(R.id.vwFacilities);
		hdFacilities = (TextView) v.findViewById(R.id.hdFacilities);
		tvFacilities = (TextView) v.findViewById(R.id.tvFacilities);
		vwTerms = v.findViewById(R.id.vwTerms);
		hdTerms = (TextView) v.findViewById(R.id.hdTerms);
		tvTerms = (TextView) v.findViewById(R.id.tvTerms);
		rbStarRating = (RatingBar) v.findViewById(R.id.rbStarRating);
		// Indicator mode makes the star bar display-only, so touches cannot alter the shown
		// rating.
		rbStarRating.setIsIndicator(true);
		rbEditorRating = (RatingBar) v.findViewById(R.id.rbEditorRating);
		rbEditorRating.setIsIndicator(true);
		bgSale = (LinearLayout) v.findViewById(R.id.bgSale);
		// panelStarRating wraps rbStarRating, so hiding it removes the star row with its label
		// instead of leaving an empty bar.
		panelStarRating = (LinearLayout) v.findViewById(R.id.panelStarRating);
		panelSale = (RelativeLayout) v.findViewById(R.id.panelSale);
		tvStartPrice = (TextView) v.findViewById(R.id.tvStartPrice);
		tvDiscountInfo = (TextView) v.findViewById(R.id.tvDiscountInfo);
		btnBooking = (Button) v.findViewById(R.id.btnBooking);
		panelBookingInfo = (LinearLayout) v.findViewById(R.id.panelBookingInfo);
		tvAutoConfirmed = (TextView) v.findViewById(R.id.tvAutoConfirmed);
		tvBookingWithoutPayment = (TextView) v.findViewById(R.id.tvBookingWithoutPayment);

		// The header is filled first; the sections after it are appended in call order, so the
		// order of these calls is their top-to-bottom order on screen.
		renderGeneral();

		// A place whose parent category ID is exactly "TPS" gets siblings, category places and
		// reviews; every other place gets the full eleven sections, with siblings placed third.
		// Reviews are rendered in both branches, which the later update methods rely on.
		if (mData.getCategoryParentID().equals("TPS")) {
			renderSiblingPlaces(inflater);
			renderCategoryPlaces(inflater);
			renderUserReviews(inflater);
		} else {
			renderLocationPlaces(inflater);
			renderRelatedPlaces(inflater);
			renderSiblingPlaces(inflater);
			renderNearbyHotels(inflater);
			renderNearbySpas(inflater);
			renderNearbyFoods(inflater);
			renderNearbyPlaces(inflater);
			renderCategoryPlaces(inflater);
			renderNearbyGateways(inflater);
			renderTransportCategories(inflater);
			renderUserReviews(inflater);
		}
		
		// Appended after every section so the spacer always ends up as the last row, whichever
		// sections were added.
		renderBottomMargin(inflater);

		// Registration comes after all views are bound, so when the activity calls
		// updateUserReviews or UpdateUserLikes the review fields are already set.
		mActivity.setFragmentDetail(this);

		// The base call's return value is discarded; the view inflated above is what the fragment
		// returns.
		super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Returns the default display's width in pixels for choosing a photo size. getSize(Point)
	 * exists from API 13 (HONEYCOMB_MR2); older devices use Display.getWidth. The lint suppression
	 * covers the newer call, which the version check guards.
	 */
	@SuppressLint("NewApi")
	private int getDisplayWidth() {
		Point size = new Point();
		WindowManager w = getActivity().getWindowManager();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			w.getDefaultDisplay().getSize(size);
			return size.x;
		} else {
			Display d = w.getDefaultDisplay();
			return d.getWidth();
		}
	}

	/**
	 * Fills the header from mData and wires its taps. The phone, email, website, mobilesite,
	 * website label, editor review and address getters are dereferenced with length(), so the
	 * model must give empty strings, not null, for absent values; an empty string hides the
	 * matching row.
	 */
	private void renderGeneral() {
		AQuery aq = new AQuery(getActivity());

		// Displays 600 pixels wide or more load getPhotoS, narrower ones getPhotoT. AQuery caches
		// the image in memory and on file, applies no downsampling for target width 0, and shows
		// no_photo if loading fails.
		if (getDisplayWidth() >= 600) {
			aq.id(imgPhoto).image(mData.getPhotoS(), true, true, 0,
					R.drawable.no_photo);
		} else {
			aq.id(imgPhoto).image(mData.getPhotoT(), true, true, 0,
					R.drawable.no_photo);
		}

		// The more-pictures badge needs at least two gallery images; a null or one-item gallery
		// hides it, since the main photo already shows one picture.
		if (mData.getGalleries() != null && mData.getGalleries().length > 1) {
			imgViewMore.setVisibility(View.VISIBLE);

			// Counts below ten get one leading space so one- and two-digit counts fill two
			// character positions: 7 becomes " 7" and 12 stays "12".
			if (mData.getGalleries().length > 9) {
				tvPicCount.setText(String.format("%d", mData.getGalleries().length));
			} else {
				tvPicCount.setText(String.format(" %d", mData.getGalleries().length));
			}
		} else {
			imgViewMore.setVisibility(View.GONE);
		}
		// The gallery array goes to GalleryActivity through the static CURRENT_GALLERIES field
		// rather than the intent, so it is assigned before startActivity. The tap stays active
		// even when the badge is hidden.
		imgPhoto.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MainActivity.CURRENT_GALLERIES = mData.getGalleries();
				Intent intent = new Intent(getActivity(), GalleryActivity.class);
				startActivity(intent);
			}
		});

		// The call chooser is built only when a first phone exists. The second and third numbers
		// are added only if non-empty, so the list holds one to three entries with no gaps: phone1
		// "A", phone2 "" and phone3 "C" give phones {A, C}.
		if (mData.getPhone1().length() > 0) {
			List<String> listPhone = new ArrayList<String>();
			listPhone.add(mData.getPhone1());
			if (mData.getPhone2().length() > 0) {
				listPhone.add(mData.getPhone2());
			}
			if (mData.getPhone3().length() > 0) {
				listPhone.add(mData.getPhone3());
			}
			// phones is final so the dialog's click handler can index it after this method
			// returns.
			final String[] phones = listPhone.toArray(new String[listPhone.size()]);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					getActivity(), android.R.layout.select_dialog_item, phones);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(String.format("Call %s", mData.getName()));
			// The click handler dials the number shown at the chosen position.
			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					// Row 0 reads getPhone1 directly, which always equals phones[0]; rows 1 and 2
					// read the compacted array, so in the {A, C} example tapping the second row
					// dials C.
					if (item == 0) {
						// ACTION_CALL places the call at once instead of opening the dialer, which
						// Android allows only when the app holds the call-phone permission.
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri
								.parse("tel:" + mData.getPhone1()));
						startActivity(callIntent);
					} else if (item == 1) {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri
								.parse("tel:" + phones[1]));
						startActivity(callIntent);
					} else {
						Intent callIntent = new Intent(Intent.ACTION_CALL);
						callIntent.setData(Uri
								.parse("tel:" + phones[2]));
						startActivity(callIntent);
					}
				}
			});
			// The dialog is created once and shown again on each tap, so its list keeps the
			// numbers present at render time.
			final AlertDialog dialog = builder.create();

			tvCall.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.show();
				}
			});
		} else {
			// The call link is hidden whenever phone1 is empty, even if phone2 or phone3 are set,
			// because only phone1 is tested.
			tvCall.setVisibility(View.GONE);
		}
		if (mData.getEmail().length() > 0) {
			// ACTION_SENDTO with a mailto URI offers only apps that handle mail addresses; the
			// subject and starting body text are fixed strings.
			tvEmail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(android.content.Intent.ACTION_SENDTO,
							Uri.fromParts("mailto", mData.getEmail(), null));
					i.putExtra(Intent.EXTRA_SUBJECT, "Batamciti Customer Inquiry");
					i.putExtra(Intent.EXTRA_TEXT, "Please enter you inquiry below:");
					startActivity(Intent.createChooser(i, "Send Email"));
				}
			});
		} else {
			tvEmail.setVisibility(View.GONE);
		}
		// The link shows when either URL exists. The click prefers the mobile site and falls back
		// to the full website, passing the place name as the WebViewActivity title.
		if (mData.getWebsite().length() > 0 || mData.getMobilesite().length() > 0) {
			// A non-empty label replaces the link text; otherwise the text set in the layout
			// stays.
			if (mData.getWebsiteLabel().length() > 0) {
				tvWebsite.setText(mData.getWebsiteLabel());
			}
			tvWebsite.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), WebViewActivity.class);
					Bundle b = new Bundle();
					b.putString("title", mData.getName());
					if (mData.getMobilesite().length() > 0) {
						b.putString("url", mData.getMobilesite());
					} else {
						b.putString("url", mData.getWebsite());
					}
					i.putExtras(b);
					startActivity(i);
				}
			});
		} else {
			tvWebsite.setVisibility(View.GONE);
		}
		tvName.setText(mData.getName());
		// The editor review is wrapped in double quotes, so Nice view is shown as "Nice view".
		if (mData.getEditorReview().length() > 0) {
			tvEditorReview.setText(String.format("\"%s\"", mData.getEditorReview()));
		} else {
			tvEditorReview.setVisibility(View.GONE);
		}
		// Only places whose parent category ID equals "PTS" show the star rating; all others hide
		// the whole star panel. The editor rating below is set in every case.
		if (mData.getCategoryParentID().equals("PTS")) {
			rbStarRating.setRating(mData.getStarRating());
		} else {
			panelStarRating.setVisibility(View.GONE);
		}
		rbEditorRating.setRating(mData.getEditorRating());

		// The description is set without a length check, so an empty description leaves an empty
		// text view rather than hiding it.
		tvDescription.setText(mData.getDescription());

		if (mData.getAddress().length() == 0) {
			tvAddress.setVisibility(View.GONE);
		} else {
			tvAddress.setText(mData.getAddress());
		}
		// A non-null place location shows a link that opens that location as its own
		// PlaceActivity, passing it as the "shortdata" extra, the same extra the section entries
		// use.
		if (mData.getPlaceLocation() != null) {
			tvInLocation.setVisibility(View.VISIBLE);
			tvInLocation.setText(String.format("Location : %s",
					mData.getPlaceLocation().getName()));
			tvInLocation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), PlaceActivity.class);
					i.putExtra("shortdata", mData.getPlaceLocation());
					startActivity(i);
				}
			});
		} else {
			tvInLocation.setVisibility(View.GONE);
		}
		// The area link is always shown. Its tap opens AreaPlacesActivity with the area ID and
		// name as extras.
		tvArea.setText(String.format("Area : %s", mData.getCityAreaName()));
		tvArea.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), AreaPlacesActivity.class);
				i.putExtra("id", mData.getCityAreaID());
				i.putExtra("name", mData.getCityAreaName());
				startActivity(i);
			}
		});
		
		// A null or empty facilities array hides the divider, header and text together. Otherwise
		// names are joined as dash-prefixed lines with a newline between entries but none after
		// the last: Pool and Gym give "- Pool\n- Gym".
		if (mData.getFacilities() == null || mData.getFacilities().length == 0) {
			vwFacilities.setVisibility(View.GONE);
			hdFacilities.setVisibility(View.GONE);
			tvFacilities.setVisibility(View.GONE);
		} else {
			StringBuilder strFacility = new StringBuilder();
			for (int i = 0; i < mData.getFacilities().length; i++) {
				if (i < mData.getFacilities().length - 1) {
					strFacility.append(String.format("- %s\n", mData.getFacilities()[i].getName()));
				} else {
					strFacility.append(String.format("- %s", mData.getFacilities()[i].getName()));
				}
			}
			tvFacilities.setText(strFacility);
		}
		// Terms use the same three-view hide rule, testing the string for null or zero length.
		if (mData.getTerms() == null || mData.getTerms().length() == 0) {
			vwTerms.setVisibility(View.GONE);
			hdTerms.setVisibility(View.GONE);
			tvTerms.setVisibility(View.GONE);
		} else {
			tvTerms.setText(mData.getTerms());
		}

		// Booking views appear only when acceptBooking is exactly 1; any other value hides all
		// three containers. Both branches set visibility explicitly, so the result never depends
		// on the layout defaults.
		if (mData.getAcceptBooking() != 1) {
			bgSale.setVisibility(View.GONE);
			panelSale.setVisibility(View.GONE);
			panelBookingInfo.setVisibility(View.GONE);
		} else {
			bgSale.setVisibility(View.VISIBLE);
			panelSale.setVisibility(View.VISIBLE);
			panelBookingInfo.setVisibility(View.VISIBLE);

			// The info panel stays only if at least one flag is 1, and each line inside follows
			// its own flag. autoConfirmed 1 with bookingWithoutPayment 0 shows the panel with just
			// the auto-confirmed line; both 0 hides the panel made visible three lines above.
			if (mData.getAutoConfirmed() == 1 || mData.getBookingWithoutPayment() == 1) {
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
			
			// A null or empty booking label leaves the button text from the layout.
			if (mData.getBookingLabel() != null && mData.getBookingLabel().length() > 0) {
				btnBooking.setText(mData.getBookingLabel());
			}
			// Price and discount strings are used as the model returns them, only prefixed: a
			// getFPricePublished value of "100" shows as "From 100".
			tvStartPrice.setText(String.format("From %s", mData.getFPricePublished()));
			tvDiscountInfo.setText(String.format("Save %s", mData.getFDiscountPercent()));
			btnBooking.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The signed-in user is read from shared preferences as JSON at tap time, not
					// at render time, so a login made after this screen opened still counts.
					try {
						JSONObject juser = JSONSharedPreferences.loadJSONObject(
								getActivity().getApplicationContext(),
								MainActivity.PREF_NAME,
								MainActivity.PREF_KEY_USER);
						// An empty JSON object means no stored session: the login screen opens and
						// an expiry toast appears.
						if (juser.length() == 0) {
							Intent intent = new Intent(getActivity(), LoginActivity.class);
							startActivity(intent);
							Toast.makeText(getActivity(), getString(R.string.error_account_session_expiry), Toast.LENGTH_SHORT).show();
						} else {
							// The place goes to OrderPlaceActivity through the static
							// ORDER_CURRENT_PLACE field, assigned before the activity starts so it
							// can read it.
							MainActivity.ORDER_CURRENT_PLACE = mData;
							Intent intent = new Intent(getActivity(), OrderPlaceActivity.class);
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
	 * Appends the category-places section only for a non-empty list. Inflating with attachToRoot
	 * true returns tbLayout itself, so each findViewById searches the whole table and returns the
	 * first view with that ID; the IDs in each part layout must be unique across all sections.
	 */
	private void renderCategoryPlaces(LayoutInflater inflater) {
		if (mData.getCategoryPlaces() != null && mData.getCategoryPlaces().length > 0) {
			View v = inflater.inflate(R.layout.part_place_categoryplaces, tbLayout, true);
			ImageView ivCategoryPlace1 = (ImageView) v.findViewById(R.id.ivCategoryPlace1);
			TextView tvCategoryPlace1 = (TextView) v.findViewById(R.id.tvCategoryPlace1);
			RelativeLayout rlCategoryPlace1 = (RelativeLayout) v.findViewById(R.id.rlCategoryPlace1);
			RelativeLayout rlCategoryPlace2 = (RelativeLayout) v.findViewById(R.id.rlCategoryPlace2);
			RelativeLayout rlCategoryPlace3 = (RelativeLayout) v.findViewById(R.id.rlCategoryPlace3);
			RelativeLayout rlCategoryPlace4 = (RelativeLayout) v.findViewById(R.id.rlCategoryPlace4);
			// Slots are revealed in a nested cascade: slot n is filled only when the list has at
			// least n items, and anything past the fourth is not shown here.
			rlCategoryPlace1.setVisibility(View.VISIBLE);
			TextView tvCategoryPlacesShowMapList = (TextView) v.findViewById(R.id.tvCategoryPlacesShowMapList);
			
			// The array is captured as final so each click listener can index it later.
			final PlaceShortModel[] categoryPlaces = mData.getCategoryPlaces();

			AQuery aq = new AQuery(getActivity());
			// Each entry loads its getPhotoT thumbnail with no_photo as fallback and opens
			// PlaceActivity with that entry as "shortdata".
			aq.id(ivCategoryPlace1).image(categoryPlaces[0].getPhotoT(), true, true, 0, R.drawable.no_photo);
			ivCategoryPlace1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), PlaceActivity.class);
					i.putExtra("shortdata", categoryPlaces[0]);
					startActivity(i);
				}
			});
			tvCategoryPlace1.setText(categoryPlaces[0].getName());
			if (categoryPlaces.length > 1) {
				ImageView ivCategoryPlace2 = (ImageView) v.findViewById(R.id.ivCategoryPlace2);
				TextView tvCategoryPlace2 = (TextView) v.findViewById(R.id.tvCategoryPlace2);
				rlCategoryPlace2.setVisibility(View.VISIBLE);
				aq.id(ivCategoryPlace2).image(categoryPlaces[1].getPhotoT(), true, true, 0, R.drawable.no_photo);
				ivCategoryPlace2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceActivity.class);
						i.putExtra("shortdata", categoryPlaces[1]);
						startActivity(i);
					}
				});
				tvCategoryPlace2.setText(categoryPlaces[1].getName());
				if (categoryPlaces.length > 2) {
					ImageView ivCategoryPlace3 = (ImageView) v.findViewById(R.id.ivCategoryPlace3);
					TextView tvCategoryPlace3 = (TextView) v.findViewById(R.id.tvCategoryPlace3);
					rlCategoryPlace3.setVisibility(View.VISIBLE);
					aq.id(ivCategoryPlace3).image(categoryPlaces[2].getPhotoT(), true, true, 0, R.drawable.no_photo);
					ivCategoryPlace3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), PlaceActivity.class);
							i.putExtra("shortdata", categoryPlaces[2]);
							startActivity(i);
						}
					});
					tvCategoryPlace3.setText(categoryPlaces[2].getName());
					if (categoryPlaces.length > 3) {
						ImageView ivCategoryPlace4 = (ImageView) v.findViewById(R.id.ivCategoryPlace4);
						TextView tvCategoryPlace4 = (TextView) v.findViewById(R.id.tvCategoryPlace4);
						rlCategoryPlace4.setVisibility(View.VISIBLE);
						aq.id(ivCategoryPlace4)
								.image(categoryPlaces[3].getPhotoT(), true, true, 0, R.drawable.no_photo);
						ivCategoryPlace4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), PlaceActivity.class);
								i.putExtra("shortdata", categoryPlaces[3]);
								startActivity(i);
							}
						});
						tvCategoryPlace4.setText(categoryPlaces[3].getName());
					} else {
						// A missing fourth entry is made INVISIBLE rather than GONE, so it keeps
						// its space and the other slots keep their positions.
						rlCategoryPlace4.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// With one item the second slot is INVISIBLE. With exactly two items, slots three
				// and four are never touched and keep the visibility set in the layout.
				rlCategoryPlace2.setVisibility(View.INVISIBLE);
			}

			// Five or more items switch the link to view all; fewer show the map. Example: 6
			// category places show four thumbnails plus view all; 3 show three plus show map.
			if (categoryPlaces.length >= PLACES_LIMIT) {
				tvCategoryPlacesShowMapList.setText(R.string.view_all);
				tvCategoryPlacesShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), GuideCategoryPlacesActivity.class);
						// The full list is for the current place's own category, read from the
						// activity's short model rather than from mData.
						i.putExtra("category_id", mActivity.getShortData().getCategoryID());
						i.putExtra("category_name", mActivity.getShortData().getCategoryName());
						startActivity(i);
					}
				});
			} else {
				tvCategoryPlacesShowMapList.setText(R.string.show_map);
				tvCategoryPlacesShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// PlaceMapActivity receives its places through the static MAP_PLACES
						// field, set at tap time just before the start, and the current place as
						// the "currentplace" extra.
						MainActivity.MAP_PLACES = mData.getCategoryPlaces();
						Intent intent = new Intent(getActivity(), PlaceMapActivity.class);
						intent.putExtra("currentplace", mActivity.getShortData());
						startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * Same four-slot cascade as renderCategoryPlaces, fed by getLocationPlaces and the
	 * locationplaces part layout; entries show names without distances.
	 */
	private void renderLocationPlaces(LayoutInflater inflater) {
		if (mData.getLocationPlaces() != null && mData.getLocationPlaces().length > 0) {
			View v = inflater.inflate(R.layout.part_place_locationplaces, tbLayout, true);
			ImageView ivLocationPlace1 = (ImageView) v.findViewById(R.id.ivLocationPlace1);
			TextView tvLocationPlace1 = (TextView) v.findViewById(R.id.tvLocationPlace1);
			RelativeLayout rlLocationPlace1 = (RelativeLayout) v.findViewById(R.id.rlLocationPlace1);
			RelativeLayout rlLocationPlace2 = (RelativeLayout) v.findViewById(R.id.rlLocationPlace2);
			RelativeLayout rlLocationPlace3 = (RelativeLayout) v.findViewById(R.id.rlLocationPlace3);
			RelativeLayout rlLocationPlace4 = (RelativeLayout) v.findViewById(R.id.rlLocationPlace4);
			rlLocationPlace1.setVisibility(View.VISIBLE);
			TextView tvLocationPlacesShowMapList = (TextView) v.findViewById(R.id.tvLocationPlacesShowMapList);
			
			final PlaceShortModel[] locationPlaces = mData.getLocationPlaces();

			AQuery aq = new AQuery(getActivity());
			// Thumbnails use getPhotoT whatever the display width; only the header photo switches
			// by width.
			aq.id(ivLocationPlace1).image(locationPlaces[0].getPhotoT(), true, true, 0, R.drawable.no_photo);
			ivLocationPlace1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), PlaceActivity.class);
					i.putExtra("shortdata", locationPlaces[0]);
					startActivity(i);
				}
			});
			tvLocationPlace1.setText(locationPlaces[0].getName());
			if (locationPlaces.length > 1) {
				ImageView ivLocationPlace2 = (ImageView) v.findViewById(R.id.ivLocationPlace2);
				TextView tvLocationPlace2 = (TextView) v.findViewById(R.id.tvLocationPlace2);
				rlLocationPlace2.setVisibility(View.VISIBLE);
				aq.id(ivLocationPlace2).image(locationPlaces[1].getPhotoT(), true, true, 0, R.drawable.no_photo);
				ivLocationPlace2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceActivity.class);
						i.putExtra("shortdata", locationPlaces[1]);
						startActivity(i);
					}
				});
				tvLocationPlace2.setText(locationPlaces[1].getName());
				if (locationPlaces.length > 2) {
					ImageView ivLocationPlace3 = (ImageView) v.findViewById(R.id.ivLocationPlace3);
					TextView tvLocationPlace3 = (TextView) v.findViewById(R.id.tvLocationPlace3);
					rlLocationPlace3.setVisibility(View.VISIBLE);
					aq.id(ivLocationPlace3).image(locationPlaces[2].getPhotoT(), true, true, 0, R.drawable.no_photo);
					ivLocationPlace3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), PlaceActivity.class);
							i.putExtra("shortdata", locationPlaces[2]);
							startActivity(i);
						}
					});
					tvLocationPlace3.setText(locationPlaces[2].getName());
					if (locationPlaces.length > 3) {
						ImageView ivLocationPlace4 = (ImageView) v.findViewById(R.id.ivLocationPlace4);
						TextView tvLocationPlace4 = (TextView) v.findViewById(R.id.tvLocationPlace4);
						rlLocationPlace4.setVisibility(View.VISIBLE);
						aq.id(ivLocationPlace4)
								.image(locationPlaces[3].getPhotoT(), true, true, 0, R.drawable.no_photo);
						ivLocationPlace4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), PlaceActivity.class);
								i.putExtra("shortdata", locationPlaces[3]);
								startActivity(i);
							}
						});
						tvLocationPlace4.setText(locationPlaces[3].getName());
					} else {
						rlLocationPlace4.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				rlLocationPlace2.setVisibility(View.INVISIBLE);
			}

			// Five or more location places link to PlaceLocationPlacesActivity with the current
			// short model, which that screen gets instead of the array; fewer open the map with
			// these places.
			if (locationPlaces.length >= PLACES_LIMIT) {
				tvLocationPlacesShowMapList.setText(R.string.view_all);
				tvLocationPlacesShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceLocationPlacesActivity.class);
						i.putExtra("currentplace", mActivity.getShortData());
						startActivity(i);
					}
				});
			} else {
				tvLocationPlacesShowMapList.setText(R.string.show_map);
				tvLocationPlacesShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MainActivity.MAP_PLACES = mData.getLocationPlaces();
						Intent intent = new Intent(getActivity(), PlaceMapActivity.class);
						intent.putExtra("currentplace", mActivity.getShortData());
						startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * Related-places section with the same cascade and INVISIBLE placeholders; built only for
	 * non-"TPS" places.
	 */
	private void renderRelatedPlaces(LayoutInflater inflater) {
		if (mData.getRelatedPlaces() != null && mData.getRelatedPlaces().length > 0) {
			View v = inflater.inflate(R.layout.part_place_relatedplaces, tbLayout, true);
			ImageView ivRelatedPlace1 = (ImageView) v.findViewById(R.id.ivRelatedPlace1);
			TextView tvRelatedPlace1 = (TextView) v.findViewById(R.id.tvRelatedPlace1);
			RelativeLayout rlRelatedPlace1 = (RelativeLayout) v.findViewById(R.id.rlRelatedPlace1);
			RelativeLayout rlRelatedPlace2 = (RelativeLayout) v.findViewById(R.id.rlRelatedPlace2);
			RelativeLayout rlRelatedPlace3 = (RelativeLayout) v.findViewById(R.id.rlRelatedPlace3);
			RelativeLayout rlRelatedPlace4 = (RelativeLayout) v.findViewById(R.id.rlRelatedPlace4);
			rlRelatedPlace1.setVisibility(View.VISIBLE);
			TextView tvRelatedPlacesShowMapList = (TextView) v.findViewById(R.id.tvRelatedPlacesShowMapList);
			
			final PlaceShortModel[] relatedPlaces = mData.getRelatedPlaces();

			AQuery aq = new AQuery(getActivity());
			aq.id(ivRelatedPlace1).image(relatedPlaces[0].getPhotoT(), true, true, 0, R.drawable.no_photo);
			ivRelatedPlace1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), PlaceActivity.class);
					i.putExtra("shortdata", relatedPlaces[0]);
					startActivity(i);
				}
			});
			tvRelatedPlace1.setText(relatedPlaces[0].getName());
			if (relatedPlaces.length > 1) {
				ImageView ivRelatedPlace2 = (ImageView) v.findViewById(R.id.ivRelatedPlace2);
				TextView tvRelatedPlace2 = (TextView) v.findViewById(R.id.tvRelatedPlace2);
				rlRelatedPlace2.setVisibility(View.VISIBLE);
				aq.id(ivRelatedPlace2).image(relatedPlaces[1].getPhotoT(), true, true, 0, R.drawable.no_photo);
				ivRelatedPlace2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceActivity.class);
						i.putExtra("shortdata", relatedPlaces[1]);
						startActivity(i);
					}
				});
				tvRelatedPlace2.setText(relatedPlaces[1].getName());
				if (relatedPlaces.length > 2) {
					ImageView ivRelatedPlace3 = (ImageView) v.findViewById(R.id.ivRelatedPlace3);
					TextView tvRelatedPlace3 = (TextView) v.findViewById(R.id.tvRelatedPlace3);
					rlRelatedPlace3.setVisibility(View.VISIBLE);
					aq.id(ivRelatedPlace3).image(relatedPlaces[2].getPhotoT(), true, true, 0, R.drawable.no_photo);
					ivRelatedPlace3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), PlaceActivity.class);
							i.putExtra("shortdata", relatedPlaces[2]);
							startActivity(i);
						}
					});
					tvRelatedPlace3.setText(relatedPlaces[2].getName());
					if (relatedPlaces.length > 3) {
						ImageView ivRelatedPlace4 = (ImageView) v.findViewById(R.id.ivRelatedPlace4);
						TextView tvRelatedPlace4 = (TextView) v.findViewById(R.id.tvRelatedPlace4);
						rlRelatedPlace4.setVisibility(View.VISIBLE);
						aq.id(ivRelatedPlace4)
								.image(relatedPlaces[3].getPhotoT(), true, true, 0, R.drawable.no_photo);
						ivRelatedPlace4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), PlaceActivity.class);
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

			// At PLACES_LIMIT or more the full list opens PlaceRelatedPlacesActivity for the
			// current place; below it the map receives the whole related array through MAP_PLACES.
			if (relatedPlaces.length >= PLACES_LIMIT) {
				tvRelatedPlacesShowMapList.setText(R.string.view_all);
				tvRelatedPlacesShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceRelatedPlacesActivity.class);
						i.putExtra("currentplace", mActivity.getShortData());
						startActivity(i);
					}
				});
			} else {
				tvRelatedPlacesShowMapList.setText(R.string.show_map);
				tvRelatedPlacesShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MainActivity.MAP_PLACES = mData.getRelatedPlaces();
						Intent intent = new Intent(getActivity(), PlaceMapActivity.class);
						intent.putExtra("currentplace", mActivity.getShortData());
						startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * Nearby-hotels section; unlike the category, location and related sections, each caption adds
	 * the distance.
	 */
	private void renderNearbyHotels(LayoutInflater inflater) {
		if (mData.getNearbyHotels() != null && mData.getNearbyHotels().length > 0) {
			View v = inflater.inflate(R.layout.part_place_nearbyhotels, tbLayout, true);
			ImageView ivNearbyHotel1 = (ImageView) v.findViewById(R.id.ivNearbyHotel1);
			TextView tvNearbyHotel1 = (TextView) v.findViewById(R.id.tvNearbyHotel1);
			RelativeLayout rlNearbyHotel1 = (RelativeLayout) v.findViewById(R.id.rlNearbyHotel1);
			RelativeLayout rlNearbyHotel2 = (RelativeLayout) v.findViewById(R.id.rlNearbyHotel2);
			RelativeLayout rlNearbyHotel3 = (RelativeLayout) v.findViewById(R.id.rlNearbyHotel3);
			RelativeLayout rlNearbyHotel4 = (RelativeLayout) v.findViewById(R.id.rlNearbyHotel4);
			rlNearbyHotel1.setVisibility(View.VISIBLE);
			TextView tvNearbyHotelsShowMapList = (TextView) v.findViewById(R.id.tvNearbyHotelsShowMapList);
			
			final PlaceShortModel[] nearbyHotels = mData.getNearbyHotels();

			AQuery aq = new AQuery(getActivity());
			aq.id(ivNearbyHotel1).image(nearbyHotels[0].getPhotoT(), true, true, 0, R.drawable.no_photo);
			ivNearbyHotel1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), PlaceActivity.class);
					i.putExtra("shortdata", nearbyHotels[0]);
					startActivity(i);
				}
			});
			// The distance gets two decimals, so name Inn with 1.236 gives "Inn (1.24km)".
			// String.format uses the default locale, so the decimal separator follows the device
			// settings.
			tvNearbyHotel1.setText(String.format("%s (%.2fkm)", nearbyHotels[0].getName(), nearbyHotels[0].getDistanceKM()));
			if (nearbyHotels.length > 1) {
				ImageView ivNearbyHotel2 = (ImageView) v.findViewById(R.id.ivNearbyHotel2);
				TextView tvNearbyHotel2 = (TextView) v.findViewById(R.id.tvNearbyHotel2);
				rlNearbyHotel2.setVisibility(View.VISIBLE);
				aq.id(ivNearbyHotel2).image(nearbyHotels[1].getPhotoT(), true, true, 0, R.drawable.no_photo);
				ivNearbyHotel2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceActivity.class);
						i.putExtra("shortdata", nearbyHotels[1]);
						startActivity(i);
					}
				});
				tvNearbyHotel2.setText(String.format("%s (%.2fkm)", nearbyHotels[1].getName(), nearbyHotels[1].getDistanceKM()));
				if (nearbyHotels.length > 2) {
					ImageView ivNearbyHotel3 = (ImageView) v.findViewById(R.id.ivNearbyHotel3);
					TextView tvNearbyHotel3 = (TextView) v.findViewById(R.id.tvNearbyHotel3);
					rlNearbyHotel3.setVisibility(View.VISIBLE);
					aq.id(ivNearbyHotel3).image(nearbyHotels[2].getPhotoT(), true, true, 0, R.drawable.no_photo);
					ivNearbyHotel3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), PlaceActivity.class);
							i.putExtra("shortdata", nearbyHotels[2]);
							startActivity(i);
						}
					});
					tvNearbyHotel3.setText(String.format("%s (%.2fkm)", nearbyHotels[2].getName(), nearbyHotels[2].getDistanceKM()));
					if (nearbyHotels.length > 3) {
						ImageView ivNearbyHotel4 = (ImageView) v.findViewById(R.id.ivNearbyHotel4);
						TextView tvNearbyHotel4 = (TextView) v.findViewById(R.id.tvNearbyHotel4);
						rlNearbyHotel4.setVisibility(View.VISIBLE);
						aq.id(ivNearbyHotel4)
								.image(nearbyHotels[3].getPhotoT(), true, true, 0, R.drawable.no_photo);
						ivNearbyHotel4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), PlaceActivity.class);
								i.putExtra("shortdata", nearbyHotels[3]);
								startActivity(i);
							}
						});
						tvNearbyHotel4.setText(String.format("%s (%.2fkm)", nearbyHotels[3].getName(), nearbyHotels[3].getDistanceKM()));
					} else {
						rlNearbyHotel4.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				// One hotel leaves slot two INVISIBLE so the single entry keeps its place in the
				// row.
				rlNearbyHotel2.setVisibility(View.INVISIBLE);
			}

			// Hotels at or above PLACES_LIMIT link to PlaceNearbyHotelsActivity; fewer show the
			// map.
			if (nearbyHotels.length >= PLACES_LIMIT) {
				tvNearbyHotelsShowMapList.setText(R.string.view_all);
				tvNearbyHotelsShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceNearbyHotelsActivity.class);
						i.putExtra("currentplace", mActivity.getShortData());
						startActivity(i);
					}
				});
			} else {
				tvNearbyHotelsShowMapList.setText(R.string.show_map);
				tvNearbyHotelsShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MainActivity.MAP_PLACES = mData.getNearbyHotels();
						Intent intent = new Intent(getActivity(), PlaceMapActivity.class);
						intent.putExtra("currentplace", mActivity.getShortData());
						startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * Nearby-spas section; same cascade, distance captions and view-all rule as the hotels, with
	 * PlaceNearbySpasActivity as the full list.
	 */
	private void renderNearbySpas(LayoutInflater inflater) {
		if (mData.getNearbySpas() != null && mData.getNearbySpas().length > 0) {
			View v = inflater.inflate(R.layout.part_place_nearbyspas, tbLayout, true);
			ImageView ivNearbySpa1 = (ImageView) v.findViewById(R.id.ivNearbySpa1);
			TextView tvNearbySpa1 = (TextView) v.findViewById(R.id.tvNearbySpa1);
			RelativeLayout rlNearbySpa1 = (RelativeLayout) v.findViewById(R.id.rlNearbySpa1);
			RelativeLayout rlNearbySpa2 = (RelativeLayout) v.findViewById(R.id.rlNearbySpa2);
			RelativeLayout rlNearbySpa3 = (RelativeLayout) v.findViewById(R.id.rlNearbySpa3);
			RelativeLayout rlNearbySpa4 = (RelativeLayout) v.findViewById(R.id.rlNearbySpa4);
			rlNearbySpa1.setVisibility(View.VISIBLE);
			TextView tvNearbySpasShowMapList = (TextView) v.findViewById(R.id.tvNearbySpasShowMapList);
			
			final PlaceShortModel[] nearbySpas = mData.getNearbySpas();

			AQuery aq = new AQuery(getActivity());
			aq.id(ivNearbySpa1).image(nearbySpas[0].getPhotoT(), true, true, 0, R.drawable.no_photo);
			ivNearbySpa1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), PlaceActivity.class);
					i.putExtra("shortdata", nearbySpas[0]);
					startActivity(i);
				}
			});
			// Captions read name and getDistanceKM of each entry, for example "Spa (0.50km)" for
			// 0.5.
			tvNearbySpa1.setText(String.format("%s (%.2fkm)", nearbySpas[0].getName(), nearbySpas[0].getDistanceKM()));
			if (nearbySpas.length > 1) {
				ImageView ivNearbySpa2 = (ImageView) v.findViewById(R.id.ivNearbySpa2);
				TextView tvNearbySpa2 = (TextView) v.findViewById(R.id.tvNearbySpa2);
				rlNearbySpa2.setVisibility(View.VISIBLE);
				aq.id(ivNearbySpa2).image(nearbySpas[1].getPhotoT(), true, true, 0, R.drawable.no_photo);
				ivNearbySpa2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceActivity.class);
						i.putExtra("shortdata", nearbySpas[1]);
						startActivity(i);
					}
				});
				tvNearbySpa2.setText(String.format("%s (%.2fkm)", nearbySpas[1].getName(), nearbySpas[1].getDistanceKM()));
				if (nearbySpas.length > 2) {
					ImageView ivNearbySpa3 = (ImageView) v.findViewById(R.id.ivNearbySpa3);
					TextView tvNearbySpa3 = (TextView) v.findViewById(R.id.tvNearbySpa3);
					rlNearbySpa3.setVisibility(View.VISIBLE);
					aq.id(ivNearbySpa3).image(nearbySpas[2].getPhotoT(), true, true, 0, R.drawable.no_photo);
					ivNearbySpa3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), PlaceActivity.class);
							i.putExtra("shortdata", nearbySpas[2]);
							startActivity(i);
						}
					});
					tvNearbySpa3.setText(String.format("%s (%.2fkm)", nearbySpas[2].getName(), nearbySpas[2].getDistanceKM()));
					if (nearbySpas.length > 3) {
						ImageView ivNearbySpa4 = (ImageView) v.findViewById(R.id.ivNearbySpa4);
						TextView tvNearbySpa4 = (TextView) v.findViewById(R.id.tvNearbySpa4);
						rlNearbySpa4.setVisibility(View.VISIBLE);
						aq.id(ivNearbySpa4)
								.image(nearbySpas[3].getPhotoT(), true, true, 0, R.drawable.no_photo);
						ivNearbySpa4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), PlaceActivity.class);
								i.putExtra("shortdata", nearbySpas[3]);
								startActivity(i);
							}
						});
						tvNearbySpa4.setText(String.format("%s (%.2fkm)", nearbySpas[3].getName(), nearbySpas[3].getDistanceKM()));
					} else {
						rlNearbySpa4.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				rlNearbySpa2.setVisibility(View.INVISIBLE);
			}

			// Five or more spas open the full spa list for the current place; otherwise the map
			// shows just these spas.
			if (nearbySpas.length >= PLACES_LIMIT) {
				tvNearbySpasShowMapList.setText(R.string.view_all);
				tvNearbySpasShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceNearbySpasActivity.class);
						i.putExtra("currentplace", mActivity.getShortData());
						startActivity(i);
					}
				});
			} else {
				tvNearbySpasShowMapList.setText(R.string.show_map);
				tvNearbySpasShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MainActivity.MAP_PLACES = mData.getNearbySpas();
						Intent intent = new Intent(getActivity(), PlaceMapActivity.class);
						intent.putExtra("currentplace", mActivity.getShortData());
						startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * Nearby-foods section, built like the hotels and spas, with PlaceNearbyFoodsActivity as its
	 * full list.
	 */
	private void renderNearbyFoods(LayoutInflater inflater) {
		if (mData.getNearbyFoods() != null && mData.getNearbyFoods().length > 0) {
			View v = inflater.inflate(R.layout.part_place_nearbyfoods, tbLayout, true);
			ImageView ivNearbyFood1 = (ImageView) v.findViewById(R.id.ivNearbyFood1);
			TextView tvNearbyFood1 = (TextView) v.findViewById(R.id.tvNearbyFood1);
			RelativeLayout rlNearbyFood1 = (RelativeLayout) v.findViewById(R.id.rlNearbyFood1);
			RelativeLayout rlNearbyFood2 = (RelativeLayout) v.findViewById(R.id.rlNearbyFood2);
			RelativeLayout rlNearbyFood3 = (RelativeLayout) v.findViewById(R.id.rlNearbyFood3);
			RelativeLayout rlNearbyFood4 = (RelativeLayout) v.findViewById(R.id.rlNearbyFood4);
			rlNearbyFood1.setVisibility(View.VISIBLE);
			TextView tvNearbyFoodsShowMapList = (TextView) v.findViewById(R.id.tvNearbyFoodsShowMapList);
			
			final PlaceShortModel[] nearbyFoods = mData.getNearbyFoods();

			AQuery aq = new AQuery(getActivity());
			aq.id(ivNearbyFood1).image(nearbyFoods[0].getPhotoT(), true, true, 0, R.drawable.no_photo);
			ivNearbyFood1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), PlaceActivity.class);
					i.putExtra("shortdata", nearbyFoods[0]);
					startActivity(i);
				}
			});
			tvNearbyFood1.setText(String.format("%s (%.2fkm)", nearbyFoods[0].getName(), nearbyFoods[0].getDistanceKM()));
			if (nearbyFoods.length > 1) {
				ImageView ivNearbyFood2 = (ImageView) v.findViewById(R.id.ivNearbyFood2);
				TextView tvNearbyFood2 = (TextView) v.findViewById(R.id.tvNearbyFood2);
				rlNearbyFood2.setVisibility(View.VISIBLE);
				aq.id(ivNearbyFood2).image(nearbyFoods[1].getPhotoT(), true, true, 0, R.drawable.no_photo);
				ivNearbyFood2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceActivity.class);
						i.putExtra("shortdata", nearbyFoods[1]);
						startActivity(i);
					}
				});
				tvNearbyFood2.setText(String.format("%s (%.2fkm)", nearbyFoods[1].getName(), nearbyFoods[1].getDistanceKM()));
				if (nearbyFoods.length > 2) {
					ImageView ivNearbyFood3 = (ImageView) v.findViewById(R.id.ivNearbyFood3);
					TextView tvNearbyFood3 = (TextView) v.findViewById(R.id.tvNearbyFood3);
					rlNearbyFood3.setVisibility(View.VISIBLE);
					aq.id(ivNearbyFood3).image(nearbyFoods[2].getPhotoT(), true, true, 0, R.drawable.no_photo);
					ivNearbyFood3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), PlaceActivity.class);
							i.putExtra("shortdata", nearbyFoods[2]);
							startActivity(i);
						}
					});
					tvNearbyFood3.setText(String.format("%s (%.2fkm)", nearbyFoods[2].getName(), nearbyFoods[2].getDistanceKM()));
					if (nearbyFoods.length > 3) {
						ImageView ivNearbyFood4 = (ImageView) v.findViewById(R.id.ivNearbyFood4);
						TextView tvNearbyFood4 = (TextView) v.findViewById(R.id.tvNearbyFood4);
						rlNearbyFood4.setVisibility(View.VISIBLE);
						aq.id(ivNearbyFood4)
								.image(nearbyFoods[3].getPhotoT(), true, true, 0, R.drawable.no_photo);
						ivNearbyFood4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), PlaceActivity.class);
								i.putExtra("shortdata", nearbyFoods[3]);
								startActivity(i);
							}
						});
						tvNearbyFood4.setText(String.format("%s (%.2fkm)", nearbyFoods[3].getName(), nearbyFoods[3].getDistanceKM()));
					} else {
						rlNearbyFood4.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				rlNearbyFood2.setVisibility(View.INVISIBLE);
			}

			// For exactly four foods all four are on screen, so the link opens the map rather than
			// a list.
			if (nearbyFoods.length >= PLACES_LIMIT) {
				tvNearbyFoodsShowMapList.setText(R.string.view_all);
				tvNearbyFoodsShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceNearbyFoodsActivity.class);
						i.putExtra("currentplace", mActivity.getShortData());
						startActivity(i);
					}
				});
			} else {
				tvNearbyFoodsShowMapList.setText(R.string.show_map);
				tvNearbyFoodsShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MainActivity.MAP_PLACES = mData.getNearbyFoods();
						Intent intent = new Intent(getActivity(), PlaceMapActivity.class);
						intent.putExtra("currentplace", mActivity.getShortData());
						startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * Nearby-places section with distance captions; the fourth slot is the last shown even when
	 * more places exist.
	 */
	private void renderNearbyPlaces(LayoutInflater inflater) {
		if (mData.getNearbyPlaces() != null && mData.getNearbyPlaces().length > 0) {
			View v = inflater.inflate(R.layout.part_place_nearbyplaces, tbLayout, true);
			ImageView ivNearbyPlace1 = (ImageView) v.findViewById(R.id.ivNearbyPlace1);
			TextView tvNearbyPlace1 = (TextView) v.findViewById(R.id.tvNearbyPlace1);
			RelativeLayout rlNearbyPlace1 = (RelativeLayout) v.findViewById(R.id.rlNearbyPlace1);
			RelativeLayout rlNearbyPlace2 = (RelativeLayout) v.findViewById(R.id.rlNearbyPlace2);
			RelativeLayout rlNearbyPlace3 = (RelativeLayout) v.findViewById(R.id.rlNearbyPlace3);
			RelativeLayout rlNearbyPlace4 = (RelativeLayout) v.findViewById(R.id.rlNearbyPlace4);
			rlNearbyPlace1.setVisibility(View.VISIBLE);
			TextView tvNearbyPlacesShowMapList = (TextView) v.findViewById(R.id.tvNearbyPlacesShowMapList);
			
			final PlaceShortModel[] nearbyPlaces = mData.getNearbyPlaces();

			AQuery aq = new AQuery(getActivity());
			aq.id(ivNearbyPlace1).image(nearbyPlaces[0].getPhotoT(), true, true, 0, R.drawable.no_photo);
			ivNearbyPlace1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), PlaceActivity.class);
					i.putExtra("shortdata", nearbyPlaces[0]);
					startActivity(i);
				}
			});
			tvNearbyPlace1.setText(String.format("%s (%.2fkm)", nearbyPlaces[0].getName(), nearbyPlaces[0].getDistanceKM()));
			if (nearbyPlaces.length > 1) {
				ImageView ivNearbyPlace2 = (ImageView) v.findViewById(R.id.ivNearbyPlace2);
				TextView tvNearbyPlace2 = (TextView) v.findViewById(R.id.tvNearbyPlace2);
				rlNearbyPlace2.setVisibility(View.VISIBLE);
				aq.id(ivNearbyPlace2).image(nearbyPlaces[1].getPhotoT(), true, true, 0, R.drawable.no_photo);
				ivNearbyPlace2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceActivity.class);
						i.putExtra("shortdata", nearbyPlaces[1]);
						startActivity(i);
					}
				});
				tvNearbyPlace2.setText(String.format("%s (%.2fkm)", nearbyPlaces[1].getName(), nearbyPlaces[1].getDistanceKM()));
				if (nearbyPlaces.length > 2) {
					ImageView ivNearbyPlace3 = (ImageView) v.findViewById(R.id.ivNearbyPlace3);
					TextView tvNearbyPlace3 = (TextView) v.findViewById(R.id.tvNearbyPlace3);
					rlNearbyPlace3.setVisibility(View.VISIBLE);
					aq.id(ivNearbyPlace3).image(nearbyPlaces[2].getPhotoT(), true, true, 0, R.drawable.no_photo);
					ivNearbyPlace3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), PlaceActivity.class);
							i.putExtra("shortdata", nearbyPlaces[2]);
							startActivity(i);
						}
					});
					tvNearbyPlace3.setText(String.format("%s (%.2fkm)", nearbyPlaces[2].getName(), nearbyPlaces[2].getDistanceKM()));
					if (nearbyPlaces.length > 3) {
						ImageView ivNearbyPlace4 = (ImageView) v.findViewById(R.id.ivNearbyPlace4);
						TextView tvNearbyPlace4 = (TextView) v.findViewById(R.id.tvNearbyPlace4);
						rlNearbyPlace4.setVisibility(View.VISIBLE);
						aq.id(ivNearbyPlace4)
								.image(nearbyPlaces[3].getPhotoT(), true, true, 0, R.drawable.no_photo);
						ivNearbyPlace4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), PlaceActivity.class);
								i.putExtra("shortdata", nearbyPlaces[3]);
								startActivity(i);
							}
						});
						tvNearbyPlace4.setText(String.format("%s (%.2fkm)", nearbyPlaces[3].getName(), nearbyPlaces[3].getDistanceKM()));
					} else {
						rlNearbyPlace4.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				rlNearbyPlace2.setVisibility(View.INVISIBLE);
			}

			// Five or more nearby places open PlaceNearbyPlacesActivity; fewer put the array in
			// MAP_PLACES and open the map.
			if (nearbyPlaces.length >= PLACES_LIMIT) {
				tvNearbyPlacesShowMapList.setText(R.string.view_all);
				tvNearbyPlacesShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceNearbyPlacesActivity.class);
						i.putExtra("currentplace", mActivity.getShortData());
						startActivity(i);
					}
				});
			} else {
				tvNearbyPlacesShowMapList.setText(R.string.show_map);
				tvNearbyPlacesShowMapList.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						MainActivity.MAP_PLACES = mData.getNearbyPlaces();
						Intent intent = new Intent(getActivity(), PlaceMapActivity.class);
						intent.putExtra("currentplace", mActivity.getShortData());
						startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * Sibling section, built for both branches. It has no view-all case: the link always reads
	 * show_map, and the map gets the whole array, so six siblings show four slots and six map
	 * entries.
	 */
	private void renderSiblingPlaces(LayoutInflater inflater) {
		if (mData.getSiblingPlaces() != null && mData.getSiblingPlaces().length > 0) {
			View v = inflater.inflate(R.layout.part_place_siblingplaces, tbLayout, true);
			ImageView ivSiblingPlace1 = (ImageView) v.findViewById(R.id.ivSiblingPlace1);
			TextView tvSiblingPlace1 = (TextView) v.findViewById(R.id.tvSiblingPlace1);
			RelativeLayout rlSiblingPlace1 = (RelativeLayout) v.findViewById(R.id.rlSiblingPlace1);
			RelativeLayout rlSiblingPlace2 = (RelativeLayout) v.findViewById(R.id.rlSiblingPlace2);
			RelativeLayout rlSiblingPlace3 = (RelativeLayout) v.findViewById(R.id.rlSiblingPlace3);
			RelativeLayout rlSiblingPlace4 = (RelativeLayout) v.findViewById(R.id.rlSiblingPlace4);
			rlSiblingPlace1.setVisibility(View.VISIBLE);
			TextView tvSiblingPlacesShowMapList = (TextView) v.findViewById(R.id.tvSiblingPlacesShowMapList);
			
			final PlaceShortModel[] siblingPlaces = mData.getSiblingPlaces();

			AQuery aq = new AQuery(getActivity());
			aq.id(ivSiblingPlace1).image(siblingPlaces[0].getPhotoT(), true, true, 0, R.drawable.no_photo);
			ivSiblingPlace1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), PlaceActivity.class);
					i.putExtra("shortdata", siblingPlaces[0]);
					startActivity(i);
				}
			});
			// Sibling captions show names only, without distances.
			tvSiblingPlace1.setText(siblingPlaces[0].getName());
			if (siblingPlaces.length > 1) {
				ImageView ivSiblingPlace2 = (ImageView) v.findViewById(R.id.ivSiblingPlace2);
				TextView tvSiblingPlace2 = (TextView) v.findViewById(R.id.tvSiblingPlace2);
				rlSiblingPlace2.setVisibility(View.VISIBLE);
				aq.id(ivSiblingPlace2).image(siblingPlaces[1].getPhotoT(), true, true, 0, R.drawable.no_photo);
				ivSiblingPlace2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceActivity.class);
						i.putExtra("shortdata", siblingPlaces[1]);
						startActivity(i);
					}
				});
				tvSiblingPlace2.setText(siblingPlaces[1].getName());
				if (siblingPlaces.length > 2) {
					ImageView ivSiblingPlace3 = (ImageView) v.findViewById(R.id.ivSiblingPlace3);
					TextView tvSiblingPlace3 = (TextView) v.findViewById(R.id.tvSiblingPlace3);
					rlSiblingPlace3.setVisibility(View.VISIBLE);
					aq.id(ivSiblingPlace3).image(siblingPlaces[2].getPhotoT(), true, true, 0, R.drawable.no_photo);
					ivSiblingPlace3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), PlaceActivity.class);
							i.putExtra("shortdata", siblingPlaces[2]);
							startActivity(i);
						}
					});
					tvSiblingPlace3.setText(siblingPlaces[2].getName());
					if (siblingPlaces.length > 3) {
						ImageView ivSiblingPlace4 = (ImageView) v.findViewById(R.id.ivSiblingPlace4);
						TextView tvSiblingPlace4 = (TextView) v.findViewById(R.id.tvSiblingPlace4);
						rlSiblingPlace4.setVisibility(View.VISIBLE);
						aq.id(ivSiblingPlace4)
								.image(siblingPlaces[3].getPhotoT(), true, true, 0, R.drawable.no_photo);
						ivSiblingPlace4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), PlaceActivity.class);
								i.putExtra("shortdata", siblingPlaces[3]);
								startActivity(i);
							}
						});
						tvSiblingPlace4.setText(siblingPlaces[3].getName());
					} else {
						rlSiblingPlace4.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				rlSiblingPlace2.setVisibility(View.INVISIBLE);
			}

			tvSiblingPlacesShowMapList.setText(R.string.show_map);
			tvSiblingPlacesShowMapList.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainActivity.MAP_PLACES = mData.getSiblingPlaces();
					Intent intent = new Intent(getActivity(), PlaceMapActivity.class);
					intent.putExtra("currentplace", mActivity.getShortData());
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Nearby-gateways section: distance captions like the other nearby sections, but like siblings
	 * the link always opens the map with every gateway.
	 */
	private void renderNearbyGateways(LayoutInflater inflater) {
		if (mData.getNearbyGateways() != null && mData.getNearbyGateways().length > 0) {
			View v = inflater.inflate(R.layout.part_place_nearbygateways, tbLayout, true);
			ImageView ivNearbyGateway1 = (ImageView) v.findViewById(R.id.ivNearbyGateway1);
			TextView tvNearbyGateway1 = (TextView) v.findViewById(R.id.tvNearbyGateway1);
			RelativeLayout rlNearbyGateway1 = (RelativeLayout) v.findViewById(R.id.rlNearbyGateway1);
			RelativeLayout rlNearbyGateway2 = (RelativeLayout) v.findViewById(R.id.rlNearbyGateway2);
			RelativeLayout rlNearbyGateway3 = (RelativeLayout) v.findViewById(R.id.rlNearbyGateway3);
			RelativeLayout rlNearbyGateway4 = (RelativeLayout) v.findViewById(R.id.rlNearbyGateway4);
			rlNearbyGateway1.setVisibility(View.VISIBLE);
			TextView tvNearbyGatewaysShowMapList = (TextView) v.findViewById(R.id.tvNearbyGatewaysShowMapList);
			
			final PlaceShortModel[] nearbyGateways = mData.getNearbyGateways();

			AQuery aq = new AQuery(getActivity());
			aq.id(ivNearbyGateway1).image(nearbyGateways[0].getPhotoT(), true, true, 0, R.drawable.no_photo);
			ivNearbyGateway1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), PlaceActivity.class);
					i.putExtra("shortdata", nearbyGateways[0]);
					startActivity(i);
				}
			});
			// Same two-decimal distance format, e.g. 12.0 becomes "(12.00km)".
			tvNearbyGateway1.setText(String.format("%s (%.2fkm)", nearbyGateways[0].getName(), nearbyGateways[0].getDistanceKM()));
			if (nearbyGateways.length > 1) {
				ImageView ivNearbyGateway2 = (ImageView) v.findViewById(R.id.ivNearbyGateway2);
				TextView tvNearbyGateway2 = (TextView) v.findViewById(R.id.tvNearbyGateway2);
				rlNearbyGateway2.setVisibility(View.VISIBLE);
				aq.id(ivNearbyGateway2).image(nearbyGateways[1].getPhotoT(), true, true, 0, R.drawable.no_photo);
				ivNearbyGateway2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), PlaceActivity.class);
						i.putExtra("shortdata", nearbyGateways[1]);
						startActivity(i);
					}
				});
				tvNearbyGateway2.setText(String.format("%s (%.2fkm)", nearbyGateways[1].getName(), nearbyGateways[1].getDistanceKM()));
				if (nearbyGateways.length > 2) {
					ImageView ivNearbyGateway3 = (ImageView) v.findViewById(R.id.ivNearbyGateway3);
					TextView tvNearbyGateway3 = (TextView) v.findViewById(R.id.tvNearbyGateway3);
					rlNearbyGateway3.setVisibility(View.VISIBLE);
					aq.id(ivNearbyGateway3).image(nearbyGateways[2].getPhotoT(), true, true, 0, R.drawable.no_photo);
					ivNearbyGateway3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), PlaceActivity.class);
							i.putExtra("shortdata", nearbyGateways[2]);
							startActivity(i);
						}
					});
					tvNearbyGateway3.setText(String.format("%s (%.2fkm)", nearbyGateways[2].getName(), nearbyGateways[2].getDistanceKM()));
					if (nearbyGateways.length > 3) {
						ImageView ivNearbyGateway4 = (ImageView) v.findViewById(R.id.ivNearbyGateway4);
						TextView tvNearbyGateway4 = (TextView) v.findViewById(R.id.tvNearbyGateway4);
						rlNearbyGateway4.setVisibility(View.VISIBLE);
						aq.id(ivNearbyGateway4)
								.image(nearbyGateways[3].getPhotoT(), true, true, 0, R.drawable.no_photo);
						ivNearbyGateway4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), PlaceActivity.class);
								i.putExtra("shortdata", nearbyGateways[3]);
								startActivity(i);
							}
						});
						tvNearbyGateway4.setText(String.format("%s (%.2fkm)", nearbyGateways[3].getName(), nearbyGateways[3].getDistanceKM()));
					} else {
						rlNearbyGateway4.setVisibility(View.INVISIBLE);
					}
				}
			} else {
				rlNearbyGateway2.setVisibility(View.INVISIBLE);
			}

			tvNearbyGatewaysShowMapList.setText(R.string.show_map);
			tvNearbyGatewaysShowMapList.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MainActivity.MAP_PLACES = mData.getNearbyGateways();
					Intent intent = new Intent(getActivity(), PlaceMapActivity.class);
					intent.putExtra("currentplace", mActivity.getShortData());
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Up to four text links, two per table row. The first link is set whenever the list is
	 * non-empty, the second with two or more categories, and the second row is revealed only with
	 * three or more.
	 */
	private void renderTransportCategories(LayoutInflater inflater) {
		if (mData.getTransportCategories() != null && mData.getTransportCategories().length > 0) {
			View v = inflater.inflate(R.layout.part_place_transportcategories, tbLayout, true);
			TextView tvTransportCategory1 = (TextView) v.findViewById(R.id.tvTransportCategory1);
			
			final TransportCategoryModel[] transportCategories = mData.getTransportCategories();
			
			// Each link opens GuideCategoryPlacesActivity with that category's ID and name, the
			// same screen category view-all opens.
			tvTransportCategory1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), GuideCategoryPlacesActivity.class);
					i.putExtra("category_id", transportCategories[0].getID());
					i.putExtra("category_name", transportCategories[0].getName());
					startActivity(i);
				}
			});
			
			tvTransportCategory1.setText(transportCategories[0].getName());

			if (transportCategories.length > 1) {
				TextView tvTransportCategory2 = (TextView) v.findViewById(R.id.tvTransportCategory2);
				tvTransportCategory2.setVisibility(View.VISIBLE);
				tvTransportCategory2.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getActivity(), GuideCategoryPlacesActivity.class);
						i.putExtra("category_id", transportCategories[1].getID());
						i.putExtra("category_name", transportCategories[1].getName());
						startActivity(i);
					}
				});
				tvTransportCategory2.setText(transportCategories[1].getName());
				if (transportCategories.length > 2) {
					TableRow rwTransportCategoryB = (TableRow) v.findViewById(R.id.rwTransportCategoryB);
					rwTransportCategoryB.setVisibility(View.VISIBLE);
					TextView tvTransportCategory3 = (TextView) v.findViewById(R.id.tvTransportCategory3);
					tvTransportCategory3.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent i = new Intent(getActivity(), GuideCategoryPlacesActivity.class);
							i.putExtra("category_id", transportCategories[2].getID());
							i.putExtra("category_name", transportCategories[2].getName());
							startActivity(i);
						}
					});
					tvTransportCategory3.setText(transportCategories[2].getName());
					// There is no fifth link, so categories past the fourth are not shown.
					if (transportCategories.length > 3) {
						TextView tvTransportCategory4 = (TextView) v.findViewById(R.id.tvTransportCategory4);
						tvTransportCategory4.setVisibility(View.VISIBLE);
						tvTransportCategory4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent i = new Intent(getActivity(), GuideCategoryPlacesActivity.class);
								i.putExtra("category_id", transportCategories[3].getID());
								i.putExtra("category_name", transportCategories[3].getName());
								startActivity(i);
							}
						});
						tvTransportCategory4.setText(transportCategories[3].getName());
					}
				}
			}
		}
	}

	/**
	 * Always appended, even with no reviews, so the review views exist for later refreshes. A
	 * positive total shows the count and the first review, which expects reviews to hold at least
	 * one entry whenever getReviewerTotal is above zero.
	 */
	private void renderUserReviews(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.part_place_userreviews, tbLayout, true);
		tvCountLike = (TextView) v.findViewById(R.id.tvCountLike);
		tvUserLastReview = (TextView) v.findViewById(R.id.tvUserLastReview);
		rbUserRating = (RatingBar) v.findViewById(R.id.rbUserRating);
		rbUserRating.setIsIndicator(true);
		rbUserRating.setRating(mData.getReviewerRating());
		// The view-all link opens PlaceReviewsActivity with the place ID; it is hidden whenever
		// there are no reviews.
		tvViewAllReviews = (TextView) v.findViewById(R.id.tvViewUserReviews);
		tvViewAllReviews.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PlaceReviewsActivity.class);
				intent.putExtra("id", mData.getID());
				startActivity(intent);
			}
		});
		
		tvCountReview = (TextView) v.findViewById(R.id.tvCountReview);
		if (mData.getReviewerTotal() > 0) {
			// Example: total 3 with a first review by u1 saying Nice gives "3 review(s)" and "u1 :
			// Nice".
			tvCountReview.setText(String.format("%d review(s)", mData.getReviewerTotal()));
			ReviewModel[] reviews = mData.getReviews();
			tvUserLastReview.setText(String.format("%s : %s", reviews[0].getUserName(), reviews[0].getComment()));
			tvViewAllReviews.setVisibility(View.VISIBLE);
		} else {
			// With no reviews the count is blanked and a no-review message takes its place.
			tvCountReview.setText(R.string.empty);
			tvUserLastReview.setText(R.string.no_review);
			tvViewAllReviews.setVisibility(View.GONE);
		}

		if (mData.getTotalLikes() > 0) {
			// The like line uses a format string resource with the total as its argument; a total
			// of zero hides it.
			tvCountLike.setText(String.format(getString(R.string.total_peoples_liked_this_place), mData.getTotalLikes()));
			tvCountLike.setVisibility(View.VISIBLE);
		} else {
			tvCountLike.setVisibility(View.GONE);
		}
	}

	/**
	 * Adds a spacer layout as the table's final row.
	 */
	private void renderBottomMargin(LayoutInflater inflater) {
		inflater.inflate(R.layout.part_bottom_margin, tbLayout, true);
	}

	/**
	 * Refreshes the review block after the activity's data changed. mData is re-read first, so
	 * later reads by this fragment also see the new model. Must run after renderUserReviews, which
	 * binds these views.
	 */
	public void updateUserReviews() {
		mData = mActivity.getData();

		if (mData.getReviewerTotal() > 0) {
			tvCountReview.setText(String.format("%d review(s)", mData.getReviewerTotal()));
			rbUserRating.setRating(mData.getReviewerRating());
			tvViewAllReviews.setVisibility(View.VISIBLE);
			// A pending own review wins once: it shows as "You : text" and is then cleared on the
			// model, so the next refresh shows the first stored review.
			if (mData.getMyReview() != null) {
				tvUserLastReview.setText(String.format("You : %s", mData.getMyReview()));
				mData.setMyReview(null);
			} else {
				ReviewModel[] reviews = mData.getReviews();
				// Unlike the initial render, this path checks the reviews array; with none, the
				// previous text stays.
				if (reviews != null && reviews.length > 0) {
					tvUserLastReview.setText(String.format("%s : %s", reviews[0].getUserName(), reviews[0].getComment()));
				}
			}
		} else {
			// Zero reviews resets the block to the empty state; the rating bar keeps its last
			// value because it is not set here.
			tvCountReview.setText(R.string.empty);
			tvUserLastReview.setText(R.string.no_review);
			tvViewAllReviews.setVisibility(View.GONE);
		}
	}

	/**
	 * Updates only the like line from the current mData without re-reading it from the activity. A
	 * new count appears only if it was set on this same object or mData was replaced by
	 * updateUserReviews first; zero hides the line.
	 */
	public void UpdateUserLikes() {
		if (mData.getTotalLikes() > 0) {
			tvCountLike.setText(String.format(getString(R.string.total_peoples_liked_this_place), mData.getTotalLikes()));
			tvCountLike.setVisibility(View.VISIBLE);
		} else {
			tvCountLike.setVisibility(View.GONE);
		}
	}

}
