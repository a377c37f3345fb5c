/*
 * Shows places as markers on a retained Google map, highlights one selected place, and reports
 * marker taps to the parent CombinedObjectFragment. Places given to initMarkers before the map is
 * ready are parked in mPlaces and drawn from onMapReady. Once the map exists, initMarkers compares
 * the new list with the markers map, removing markers whose place is gone and adding markers for
 * new places. The camera is framed once, either around the first batch of markers or on a location
 * update, and has_location records that. The marker tap listener and onSelected share
 * activeMarker.
 */
package info.zenrator.zenrator.Fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import info.zenrator.zenrator.App;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.data.Place;
import info.zenrator.zenrator.lib.IconDrawer;

import java.util.ArrayList;
import java.util.HashMap;

public class MapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, LocationListener {
    private final static String TAG = "MAP";
    /**
     * Set once the camera has been framed, by fitting markers or by a location update; after that
     * neither path moves the camera for framing again.
     */
    private boolean has_location = false;
    private GoogleMap mMap;
    App app;

    Marker activeMarker;
    BitmapDescriptor icon;
    BitmapDescriptor activeIcon;
    BitmapDescriptor disabledIcon;
    ArrayList<Place> mPlaces;

    /**
     * Maps each shown place to its marker; lookups, like the contains checks in initMarkers,
     * depend on Place's equals and hashCode.
     */
    HashMap<Place, Marker> markers = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (App) getActivity().getApplication();
        MapsInitializer.initialize(getActivity().getApplicationContext());
    }

    private BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        // The bitmap keeps the full intrinsic size but the drawable is drawn into its top-left
        // half, so a 48x48 drawable gives a 48x48 bitmap with a 24x24 image and the rest
        // transparent.
        drawable.setBounds(0, 0, Math.round(drawable.getIntrinsicWidth()*0.5f), Math.round(drawable.getIntrinsicHeight()*0.5f));
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Keeps this instance, together with mMap and markers, across configuration changes
        // instead of recreating it.
        setRetainInstance(true);
        getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d(TAG, "onMapReady: ");

        Drawable origin_icon = ContextCompat.getDrawable(getActivity(), R.drawable.ic_place_black_18dp);
        IconDrawer drawer = new IconDrawer();
        // All three descriptors come from the same drawable and differ only in the color resource
        // passed. They must exist before any marker is drawn, which holds because initMarkers only
        // draws once mMap is set below.
        icon = drawer.getMarker(origin_icon, ResourcesCompat.getColor(getResources(), R.color.marker_default, null));
        activeIcon = drawer.getMarker(origin_icon, ResourcesCompat.getColor(getResources(), R.color.marker_active, null));
        disabledIcon = drawer.getMarker(origin_icon, ResourcesCompat.getColor(getResources(), R.color.marker_disabled, null));
        mMap = googleMap;
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        mMap.getUiSettings().setRotateGesturesEnabled(false);
        mMap.getUiSettings().setTiltGesturesEnabled(false);
        // The my-location layer is turned on only when fine or coarse location is granted; without
        // either, the map still works without it.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "onMapReady: no location permission!");
        } else {
            mMap.setMyLocationEnabled(true);
        }
        mMap.setOnMapLoadedCallback(this);

        if (app.getLastLocation() != null) {
            // This zooms to level 16 on the app's last known location but leaves has_location
            // false, so the first batch of markers can still reframe the camera.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(app.getLastLocation().getLatitude(), app.getLastLocation().getLongitude()), 16));
        }

        mMap.setOnMarkerClickListener(marker -> {
            Log.d(TAG, "onMarkerClick: ");
            // The tap only clears the old highlight; only onSelected sets activeMarker and the
            // active icon. Returning true stops the map's default tap handling, which would show
            // the info window and center the marker.
            if (activeMarker != null) activeMarker.setIcon(icon);
            Place place = (Place) marker.getTag();
            ((CombinedObjectFragment)getParentFragment()).onSelected(place);
            return true;
        });

        // Draws places queued before the map existed, then drops the queue.
        if (mPlaces!=null) {
            initMarkers(mPlaces);
        }
        mPlaces = null;
    }

    public void onSelected(Place place) {
        // A null icon means onMapReady has not run and no markers exist yet, so the selection is
        // ignored.
        if (icon == null) return;
        if (activeMarker != null) activeMarker.setIcon(icon);
        Marker m = markers.get(place);
        if (m == null) {
            Log.e(TAG, "onSelected: unable to locate active marker!");
            return;
        }
        activeMarker = m;
        Log.d(TAG, "onSelected: got active marker! thread "+Thread.currentThread().getId());
        m.setIcon(activeIcon);
        mMap.animateCamera(CameraUpdateFactory.newLatLng(m.getPosition()));
    }

    @Override
    public void onMapLoaded() {
    }

    public void initMarkers(ArrayList<Place> places) {
        if (mMap == null) {
            mPlaces = places;
        } else {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            Log.d(TAG, "initMarkers: " + places.size() + " has active? " + (activeMarker != null)+" thread "+Thread.currentThread().getId());

            long active = 0;
            if (activeMarker != null) {
                active = ((Place) activeMarker.getTag()).id;
            }

            // remove
            ArrayList<Place> rm = new ArrayList<>();
            // Stale places are gathered first and removed in a second loop, since removing from
            // markers while iterating its keySet would throw ConcurrentModificationException.
            for (Place p : markers.keySet()) {
                if (!places.contains(p)) {
                    rm.add(p);
                }
            }
            Log.d(TAG, "initMarkers: remove " + rm.size() + " / "+markers.size());
            for (Place p : rm) {
                Marker m = markers.get(p);
                markers.remove(p);
                m.remove();
                // Clears the selection when the selected place is no longer in the list.
                if (activeMarker == m) activeMarker = null;
            }
            Log.d(TAG, "initMarkers: removed");

            if (places.size() > 0) {
                for (Place t : places) {
                    // Existing markers are reset to the default icon; the active one is
                    // highlighted again after the loop.
                    if (markers.get(t) != null) {
                        markers.get(t).setIcon(icon);
                        continue;
                    }
                    LatLng ll = new LatLng(t.loc.getLatitude(), t.loc.getLongitude());
                    // Only new places are added to the bounds, and only before the first framing.
                    if (!has_location) {
                        builder.include(ll);
                    }

                    Marker marker = mMap.addMarker(new MarkerOptions().position(ll).title(t.name).icon(icon));

                    marker.setTag(t);
                    markers.put(t, marker);
                }
                Log.d(TAG, "initMarkers: updated markers");
                if (!has_location) {
                    // fit the new markers into a box of full screen width and 30% of its height
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    // On a 1080x1920 display, for example, the markers are fitted into a 1080x576
                    // px box with 10 px padding.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), size.x, (int) Math.round(size.y * 0.3), 10));
                    has_location = true;
                }
                Log.d(TAG, "initMarkers: updated map");
            }
            Log.d(TAG, "initMarkers: has marker? " + (activeMarker != null));
            // This restores the highlight that the reset loop above may have overwritten.
            if (activeMarker != null) activeMarker.setIcon(activeIcon);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (!has_location) {
            has_location = true;
            // This uses the app's stored last location, not the location argument, at zoom level
            // 16, and runs only while the camera has not been framed.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(app.getLastLocation().getLatitude(), app.getLastLocation().getLongitude()), 16));
        }
    }

    public LatLng getMapCenter() {
        // Returns null until onMapReady has set the map.
        return mMap==null?null:mMap.getCameraPosition().target;
    }

    public void moveCenter(LatLng center) {
        // Before the map is ready the call is ignored; otherwise the camera jumps there without
        // animation.
        if (mMap!=null) mMap.moveCamera(CameraUpdateFactory.newLatLng(center));
    }
}
