/*
 * Shows one place from the local database as a card in one of several layouts, chosen by a size
 * argument, and offers static helpers so other screens can fill the same views without this
 * fragment. onCreate resolves the place id, loads the Place and, when a last location is known,
 * sets its distance. onCreateView picks and inflates the layout, and onResume then renders the
 * loaded place. Rendering fills in the name, distance and address, wires the report and view
 * buttons and loads a photo with Glide. When the layout holds a map child fragment, it also
 * centres a map on the place with one marker.
 */
package info.zenrator.zenrator.Fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import info.zenrator.zenrator.Activity.NewReportActivity;
import info.zenrator.zenrator.Activity.ObjectActivity;
import info.zenrator.zenrator.App;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.data.Place;
import info.zenrator.zenrator.lib.IconDrawer;

import java.io.File;

import okhttp3.HttpUrl;

public class ObjectFragment extends Fragment {
    /**
     * Size codes select the layout in onCreateView. SIZE_BIG is the default, and SIZE_FULL, like
     * any code that matches no other branch, gets the full layout.
     */
    public static final int SIZE_FULL = 248;
    public static final int SIZE_BIG = 693;
    public static final int SIZE_SMALL = 284;
    public static final int SIZE_SELECT = 710;
    public static final String ARG_ID = "id";
    public static final String ARG_SIZE = "size";
    private static final String TAG = "ObjectFragment";
    /**
     * Place id taken from the arguments or from the starting intent; -1 means none, in which case
     * place stays null and nothing is rendered.
     */
    private long id;
    private Place place;


    /**
     * Id and size go into the arguments bundle, which is kept when the fragment is recreated, so
     * onCreate and onCreateView can read them back.
     */
    public static ObjectFragment newInstance(long id, int size) {
        ObjectFragment fragment = new ObjectFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_ID, id);
        args.putInt(ARG_SIZE, size);


        fragment.setArguments(args);

        return fragment;
    }

    public static ObjectFragment newInstance(long id) {
        return newInstance(id, SIZE_BIG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate:");
        super.onCreate(savedInstanceState);

        // The intent extra is the fallback for a fragment hosted by an activity started with a
        // place_id, as the view button does; it is -1 when the extra is absent.
        id = getActivity().getIntent().getLongExtra("place_id", -1);

        if (getArguments() != null) { //read the arguments again
            // An ARG_ID argument wins over the intent; the intent value is kept only if the bundle
            // lacks that key.
            id = getArguments().getLong(ARG_ID, id);
        }

        Log.d(TAG, "onCreate: place_id " + id + "!");


        App app = (App) (getActivity().getApplication());
        if (id != -1) {
            place = app.getDataBase().getPlace(id);
            if (place != null) {
                // The distance is the straight-line distance in metres from the last known
                // location; with no fix, dist keeps whatever value the loaded Place already holds.
                Location loc = app.getLastLocation();
                if (loc != null) {
                    place.dist = loc.distanceTo(place.loc);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rendering here rather than in onCreateView means getView() is already non-null, which
        // renderPlace needs, and the card is refreshed each time the fragment resumes.
        if (place != null) {
            renderPlace(place);
        } else {
            Log.d(TAG, "onCreateView: null place");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view;

        // A missing size argument means SIZE_BIG. The later default of SIZE_SELECT is never used
        // when the key is absent, because this first check has already matched.
        if (getArguments() == null || getArguments().getInt(ARG_SIZE, SIZE_BIG) == SIZE_BIG) {
            view = inflater.inflate(R.layout.fragment_object, container, false);
        } else if (getArguments().getInt(ARG_SIZE, SIZE_BIG) == SIZE_SMALL) {
            view = inflater.inflate(R.layout.fragment_object_small, container, false);
        } else if (getArguments().getInt(ARG_SIZE, SIZE_SELECT) == SIZE_SELECT) {
            view = inflater.inflate(R.layout.fragment_object_select, container, false);

            //change drawable
            Button bv = (Button) view.findViewById(R.id.buttonSelect);
            // 20dp converted to pixels for the screen density, e.g. 40 px at a density of 2.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    getResources().getDisplayMetrics());
            Drawable img = ContextCompat.getDrawable(getActivity(), R.drawable.ic_mode_edit_white_18dp).mutate();
            // setCompoundDrawables draws nothing for a drawable without bounds, so the icon is
            // given a square of that size.
            img.setBounds(new Rect(0, 0, size, size));
            bv.setCompoundDrawables(img, null, null, null);
        } else {
            view = inflater.inflate(R.layout.fragment_object_full, container, false);
        }

        //change drawable
        ImageButton ib = (ImageButton) view.findViewById(R.id.buttonView);
        // Only some layouts include buttonView, so the lookup may return null.
        if (ib != null) {
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                    getResources().getDisplayMetrics());

            Drawable img = ContextCompat.getDrawable(getActivity(), R.drawable.ic_arrow_forward_black_18dp).mutate();

            // The arrow is rasterised into a bitmap exactly 16dp square, so the button shows it at
            // that size whatever the drawable's own size is.
            Bitmap mutableBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            img.setBounds(0, 0, size, size);

            Canvas canvas = new Canvas(mutableBitmap);

            img.draw(canvas);

            ib.setImageBitmap(mutableBitmap);
        }

        return view;
    }

    public void renderPlace(Place newPlace) {
        place = newPlace;

        // Must run after onCreateView, because getView() is used directly below and is null before
        // the view exists.
        renderPlace(newPlace, getView(), getActivity());

        // Only layouts with a map_fragment get a map. The map is a child fragment, so it is found
        // through the child fragment manager.
        if (getView().findViewById(R.id.map_fragment) != null) {
            SupportMapFragment fMap = (SupportMapFragment) getChildFragmentManager()
                    .findFragmentById(R.id.map_fragment);
            Log.d(TAG, "renderPlace: fmap " + (fMap == null));
            if (fMap != null) {
                loadMap(fMap);
            }
        }
    }

    public static  void renderPlace(Place place, View view, Context activity) {
        renderPlace(place,  view,  activity,  true);
    }

    /**
     * Fills any layout that uses the same view ids. objectName and objectAddress are required,
     * since they are set without a null check, while the distance, both buttons and the image are
     * optional; with_image false skips the photo load.
     */
    public static  void renderPlace(Place place, View view, Context activity, boolean with_image) {

        ((TextView) view.findViewById(R.id.objectName)).setText(place.name);

        TextView distance = ((TextView) view.findViewById(R.id.objectDistance));
        if (distance != null) {
            String s;
            String d;

            // From 100 km the distance shows whole kilometres, from 1 km it shows two decimals,
            // and below that whole metres: 123456 gives 123 km, 1500 gives 1.50 km and 850 gives
            // 850 m.
            if (place.dist >= 1000) {
                if (place.dist >= 100000) {
                    s = String.format("%.0f", place.dist / 1000);
                } else {
                    s = String.format("%.2f", place.dist / 1000);
                }
                d = activity.getString(R.string.distance_kilometr);
            } else {
                s = String.format("%.0f", place.dist);
                d = activity.getString(R.string.distance_metr);
            }

            // The resource format string receives the number as its second argument and the unit
            // as its third.
            distance.setText(String.format(activity.getString(R.string.distance_format), "", s, d));

            //change drawable
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    activity.getResources().getDisplayMetrics());

            Drawable img = ContextCompat.getDrawable(activity, R.drawable.ic_place_black_18dp).mutate();
            img.setBounds(new Rect(0, 0, size, size));
            distance.setCompoundDrawables(img, null, null, null);
        }

        ((TextView) view.findViewById(R.id.objectAddress)).setText(place.address);

        View buttonReport = view.findViewById(R.id.buttonReport);
        if (buttonReport != null) {
            // Opens the report screen with the place id and the task the database finds for that
            // place, passed as the extras task_id and place_id.
            buttonReport.setOnClickListener(v -> {
                Intent i = new Intent(activity, NewReportActivity.class);
                App app = (App) activity.getApplicationContext();

                long task_id = app.getDataBase().findTaskByPlaceId(place.id);
                i.putExtra("task_id", task_id);
                i.putExtra("place_id", place.id);

                Log.d(TAG, "onClick: task: " + task_id + " palce: " + place.id);

                activity.startActivity(i);
            });
        }

        View buttonView = view.findViewById(R.id.buttonView);
        if (buttonView != null) {
            // ObjectActivity receives the id as the place_id extra, the same key that onCreate
            // reads from the intent.
            buttonView.setOnClickListener(v -> {
                Intent i = new Intent(activity, ObjectActivity.class);
                i.putExtra("place_id", place.id);
                activity.startActivity(i);
            });
        }

        if (with_image) {
            loadImage(view,activity,place);
        }


    }


    /**
     * The map arrives asynchronously, so the callback reads the place field as it is then, which
     * renderPlace set just before. The camera is placed on the place at zoom 16, and the marker
     * uses the place icon tinted with the active marker colour; returning true from the marker
     * click listener suppresses the default click handling.
     */
    private void loadMap(SupportMapFragment fMap) {
        fMap.getMapAsync(gMap -> {
            IconDrawer drawer = new IconDrawer();

            BitmapDescriptor icon = drawer.getMarker(ContextCompat.getDrawable(getActivity(), R.drawable.ic_place_black_18dp),
                    ResourcesCompat.getColor(getResources(), R.color.marker_active, null));


            LatLng latLng = new LatLng(place.loc.getLatitude(), place.loc.getLongitude());

            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
            gMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(place.name)
                    .icon(icon));


            //consume marker clicks
            gMap.setOnMarkerClickListener(marker -> true);
        });

    }

    /**
     * Chooses between a locally stored photo and a server thumbnail sized to the view, then loads
     * the chosen one into imageView.
     */
    public static void loadImage(View view, Context activity, Place place) {
        App app = (App) activity.getApplicationContext();

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        if (imageView != null) {

            // Layout params give sizes in pixels, or negative values for MATCH_PARENT and
            // WRAP_CONTENT.
            int w = imageView.getLayoutParams().width;
            int h = imageView.getLayoutParams().height;

            //no params set. use screen width
            if(w < 0){
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                w = metrics.widthPixels;
            }

            // Reports keep the place's remote object id, so the photo is looked up by that id.
            String path = app.getDataBase().getPlaceImage(app.getDataBase().getPlaceRemoteId(place.id));

            // With no local photo, the server path is built from the width, the height and the
            // local place id: a 320 by 200 view and id 42 give
            // img/thumbup.320.200/img/ext.place/42.jpg, which app.client turns into a full URL.
            if (path == null) {
                HttpUrl httpUrl = app.client.url(String.format("img/thumbup.%1$d.%2$d/img/ext.place/%3$d.jpg", w, h, place.id));

                path = httpUrl.toString();

            } else {
                // A stored photo name is relative to the photos directory under the app's files
                // dir; the file: prefix lets Glide load it like a URL.
                path = "file:" + new File(app.getFilesDir(), "photos").getAbsolutePath() + "/" + path;
            }

            // centerCrop fills the view's box without distortion, and the placeholder shows while
            // the image loads.
            Glide.with(activity).load(path)
                    .apply(new RequestOptions()
                            .centerCrop()
                            .placeholder(R.drawable.placeholder))
                    .into(imageView);
        }
    }


}
