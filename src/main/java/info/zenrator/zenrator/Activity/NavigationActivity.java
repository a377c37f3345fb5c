/*
 * Main screen with a navigation drawer that swaps fragments in the main frame: objects as the
 * start page, photos and missions, plus items for database sync and logout. At creation it starts
 * high-accuracy location through the App. It forwards each location fix to whatever fragment fills
 * the main frame, provided that fragment is a LocationListener. Fragments reach the custom app bar
 * through getAppBar and set the title through setActionBarTitle, which needs onCreate to have run
 * first.
 */
package info.zenrator.zenrator.Activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.location.LocationListener;

import info.zenrator.zenrator.App;
import info.zenrator.zenrator.Controller.InitController;
import info.zenrator.zenrator.Fragment.CombinedObjectFragment;
import info.zenrator.zenrator.Fragment.FactListFragment;
import info.zenrator.zenrator.Fragment.MissionFragment;
import info.zenrator.zenrator.R;
import info.zenrator.zenrator.View.AppBarLayout;

public class NavigationActivity extends AppCompatActivity
            implements NavigationView.OnNavigationItemSelectedListener, LocationListener {

        /**
         * Both fields are set in onCreate and stay null before it.
         */
        DrawerLayout mDrawer;
        AppBarLayout mAppBar;

        public AppBarLayout getAppBar() {
                return mAppBar;
        }

        public void setActionBarTitle(String title) {
                mAppBar.getToolbar().setTitle(title);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);

                setContentView(R.layout.activity_navigation);
                mAppBar = (AppBarLayout) findViewById(R.id.toolbar_layout);
                mAppBar.attachActivity(this, null);

                App app = (App) getApplication();
                // Called with this activity, which implements LocationListener; onLocationChanged
                // below relays each fix.
                app.startHightAccuracy(this);

                mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                // The toggle links the drawer to the toolbar, so the toolbar's navigation icon
                // opens the drawer. syncState sets that icon to match the drawer's current open or
                // closed state.
                ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                            this, mDrawer, mAppBar.getToolbar(), R.string.navigation_drawer_open, R.string.navigation_drawer_close);
                mDrawer.addDrawerListener(toggle);
                toggle.syncState();

                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                navigationView.setNavigationItemSelectedListener(this);

                // After recreation the fragment manager restores the previous fragment into the
                // main frame. A new CombinedObjectFragment is added only when the frame holds
                // nothing or another type. This first page is not put on the back stack.
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);

                if (!(fragment instanceof CombinedObjectFragment)) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        fragment = new CombinedObjectFragment();
                        transaction.replace(R.id.main_frame, fragment).commit();
                }
        }

        @Override
        public void onBackPressed() {
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                // Back first closes an open drawer, and only otherwise pops the back stack or
                // leaves the activity.
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                        drawer.closeDrawer(GravityCompat.START);
                } else {
                        super.onBackPressed();
                }
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
                // No menu items are inflated, so the toolbar shows no options entries.
                return true;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                return super.onOptionsItemSelected(item);
        }


        @Override
        public void onLocationChanged(Location location) {
                Log.d("NAV", "onLocationChanged: ");
                FragmentManager manager = getSupportFragmentManager();
                Fragment fragment = manager.findFragmentById(R.id.main_frame);
                // A fragment that is not a LocationListener simply gets no update, and the fix is
                // not kept here.
                if (fragment instanceof LocationListener) {
                        ((LocationListener) fragment).onLocationChanged(location);
                }
        }

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment;
                boolean handled = true;

                fragment = getSupportFragmentManager().findFragmentById(R.id.main_frame);

                // Each page item replaces the main frame only when a different fragment type is
                // showing, and pushes that change on the back stack so back returns to the earlier
                // page. Choosing the page already shown just closes the drawer.
                if (item.getItemId() == R.id.nav_photos) {
                        if (!(fragment instanceof FactListFragment)) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                fragment = new FactListFragment();
                                transaction.replace(R.id.main_frame, fragment).addToBackStack(null).commit();
                        }
                        mDrawer.closeDrawer(GravityCompat.START);
                }
                else if (item.getItemId() == R.id.nav_objects) {
                        if (!(fragment instanceof CombinedObjectFragment)) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                fragment = new CombinedObjectFragment();
                                transaction.replace(R.id.main_frame, fragment).addToBackStack(null).commit();
                        }
                        mDrawer.closeDrawer(GravityCompat.START);
                }
                else if (item.getItemId() == R.id.nav_mission) {
                        if (!(fragment instanceof MissionFragment)) {
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                fragment = new MissionFragment();
                                transaction.replace(R.id.main_frame, fragment).addToBackStack(null).commit();
                        }
                        mDrawer.closeDrawer(GravityCompat.START);
                }
                else if (item.getItemId() == R.id.nav_sync_db) {
                        // Sync invalidates the remote data and starts SplashActivity on top. This
                        // activity is not finished and the drawer is not closed.
                        App app = (App) getApplication();
                        app.getDataBase().invalidateRemote();
                        startActivity(new Intent(this, SplashActivity.class));
                }
                else {
                        // Logout clears the whole local database, logs out through the
                        // InitController, opens the splash screen and finishes this activity. It
                        // still falls through to handled = false like any unknown item, so
                        // NavigationView does not mark the item as selected.
                        if (item.getItemId() == R.id.nav_logout) {
                                App app = (App) getApplication();
                                app.getDataBase().destroyAll();
                                app.getController(InitController.class).logout();
                                startActivity(new Intent(this, SplashActivity.class));
                                finish();
                        }
                        handled = false;
                }

                return handled;
        }
}
