/*
 * Shows one panic alert on the responder's side: the sender's name, photo, a dial button and a map
 * marker. onCreate fills the five fields from the intent extras or from the default preferences,
 * then wires the views and asks the map fragment for its map. onMapReady runs later and reads
 * latitude and longitude from those fields, so the fields must be set before getMapAsync is
 * called.
 */
package net.talrolor.panic.statewide.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import net.talrolor.panic.statewide.R;

/**
 * Shows the user who pressed panic: name, photo, a call button and the position on the map.
 * The values come from the notification's extras, or, when opened from ResponderHome without
 * extras, from the preferences MyFirebaseMessagingService stored for the latest alert.
 */
public class ResponderNotification extends AppCompatActivity implements OnMapReadyCallback {

    private static final String TAG = "ResponderNotification";
    /**
     * Set once in onCreate and read by the click listener and onMapReady. Latitude and longitude
     * stay null when neither source has them, and onMapReady treats that as no position.
     */
    private String userName, latitude, longitude, userContact, userImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_responder_notification);
        Intent intent = getIntent();
        // The presence of "userName" alone picks the source. An intent with that extra but no
        // coordinates gives null latitude and longitude; it does not fall back to the preferences.
        if (intent.hasExtra("userName")) {
            userName = intent.getStringExtra("userName");
            latitude = intent.getStringExtra("latitude");
            longitude = intent.getStringExtra("longitude");
            userContact = intent.getStringExtra("userContact");
            userImage = intent.getStringExtra("userImage");
        } else {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            userName = preferences.getString("panicUserName", "");
            // The defaults here are null, not empty strings, so a missing position is skipped by
            // onMapReady rather than failing to parse.
            latitude = preferences.getString("panicUserLat", null);
            longitude = preferences.getString("lon", null);
            userContact = preferences.getString("contact", "");
            userImage = preferences.getString("imageUrl", "");
        }

        ((TextView) findViewById(R.id.user_name)).setText(userName);
        ImageView userImageView = (ImageView) findViewById(R.id.user_image);
        // Null and empty both count as no photo. Otherwise Picasso shows the placeholder while
        // loading and the notavailable image if the load fails.
        if (userImage != null && !userImage.equals("")) {
            Picasso.with(this).load(userImage).placeholder(R.drawable.placeholder).error(R.drawable.notavailable).into(userImageView);
        } else {
            userImageView.setImageResource(R.drawable.notavailable);
        }
        findViewById(R.id.call_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in. With an empty
                // contact the uri is just "tel:" and the dialer opens with no number.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + userContact)));
            }
        });
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (latitude == null || longitude == null) {
            return;
        }
        try {
            // Both strings must parse as doubles, e.g. "39.78" and "-89.65". A value such as "abc"
            // throws NumberFormatException, which is logged, and the map is left with no marker
            // and no camera move.
            LatLng position = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            map.addMarker(new MarkerOptions().position(position).title(userName));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15));
        } catch (NumberFormatException e) {
            Log.e(TAG, "onMapReady: no valid position " + latitude + "," + longitude);
        }
    }
}
