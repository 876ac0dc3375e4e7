/*
 * Lists service offices for the device's network-based location by sending that location to the
 * server and showing the reply. onCreate sets up the ads, asks for location permission if none is
 * held, and registers the activity as a LocationListener through getLocation. Each location update
 * encrypts the latitude and longitude with MCrypt into a hex request and starts a
 * GetDataTaskSamsat, which fetches JSON through JSONParser off the UI thread and turns each office
 * into one MyDataModel row. onPostExecute clears the adapter before adding the new rows, so the
 * screen follows the latest fix. onDestroy unregisters the listener, so no further tasks start.
 */
package com.sydeza.mycores;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sydeza.mycores.adapter.MyArrayAdapter;
import com.sydeza.mycores.model.MyDataModel;
import com.sydeza.mycores.parser.JSONParser;
import com.sydeza.mycores.utils.MCrypt;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main5Activity extends AppCompatActivity implements LocationListener {

    /**
     * Passed to the adapter at construction; each task's onPostExecute fills it.
     */
    private ArrayList<MyDataModel> list;
    private ListView listView;
    private MyArrayAdapter adapter;
    private TextView timerData;
    /**
     * Reused to encrypt the query for every fix.
     */
    MCrypt data_enc = new MCrypt();

    /**
     * Latest coordinates as decimal text, overwritten on each fix.
     */
    private String lati = "";
    private String lngi = "";
    /**
     * Encrypted hex query for the most recent fix; each task copies it when constructed.
     */
    private String requestData = "";
    /**
     * Assigned in getLocation and used by onDestroy to stop updates.
     */
    LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the activity_main3 layout, so the same toolbar, listView, ad_view and
        // drawer_layout ids are looked up.
        setContentView(R.layout.activity_main3);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // As in the plate screen, the static interstitial is replaced with one bound to this
        // activity and loaded now.
        MainActivity.mInterstitialAd = new InterstitialAd(this);
        MainActivity.mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        MainActivity.mInterstitialAd.loadAd(adRequest);

        AdView mAdView = findViewById(R.id.ad_view);
        AdRequest adRequest2 = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")  // An example device ID
                .build();
        mAdView.loadAd(adRequest2);


        // If either fine or coarse location is already granted, nothing is requested.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

        } else {
            String[] perms = { android.Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION};
            // getLocation runs right after this without waiting for the user's answer. Without
            // permission, its SecurityException is caught, and onRequestPermissionsResult tries
            // again.
            ActivityCompat.requestPermissions(this, perms, 101);
        }
        // getLocation runs before list and adapter exist. This works because location callbacks
        // arrive through the main thread's looper and so cannot run until onCreate returns.
        getLocation();

        list = new ArrayList<>();
        adapter = new MyArrayAdapter(Main5Activity.this, list);

        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MainActivity.showInterstitial();
            }
        });



        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Registers this activity for network-provider updates with a minimum interval of 5000 ms and
     * a minimum movement of 5 metres. Without permission the SecurityException is only logged and
     * no updates arrive.
     */
    void getLocation() {
        try {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, this);
        }
        catch(SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Tries to register again whatever the request code or result; after a denial the call
        // throws again and is caught.
        getLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops new tasks from starting; tasks already running still finish.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Concatenation gives the plain decimal text of each double, e.g. 1.5 becomes "1.5".
        lati = ""+location.getLatitude();
        lngi = ""+location.getLongitude();

        // On failure requestData keeps its previous value, which is empty before the first
        // successful fix.
        try{
            // Request parameters are sent encrypted and hex encoded
            requestData = MCrypt.bytesToHex( data_enc.encrypt("lat="+lati+"&lng="+lngi+"&ads="+getString(R.string.banner_ad_unit_id)) );

        }catch(Exception e){
            // Only logged, so the task below starts anyway.
            e.printStackTrace();
        }

        // Every update starts a new task, whose rows replace those of the one before.
        new GetDataTaskSamsat().execute();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Shown each time the network provider is turned off; the listener stays registered.
        Toast.makeText(Main5Activity.this, "Please Enable GPS and Internet", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back finishes the activity first, then shows the interstitial loaded in onCreate.
        MainActivity.showInterstitial();
    }

    /**
     * Background query for offices near the fix that started it. Rows are gathered off the UI
     * thread and only replace the list's, and reach the adapter, in onPostExecute.
     */
    class GetDataTaskSamsat extends AsyncTask<Void, Void, Void> {
        /**
         * Each task shows and dismisses its own dialog.
         */
        ProgressDialog dialog;
        ArrayList<MyDataModel> rows = new ArrayList<>();
        /**
         * Takes requestData as it is when onLocationChanged builds the task, after that fix's
         * encryption.
         */
        String data = requestData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(Main5Activity.this);
            dialog.setTitle(R.string.app_name);
            dialog.setMessage("Checking Data");
            dialog.show();
        }



        @Nullable
        @Override
        protected Void doInBackground(Void... arg0) {
            // Only the encrypted string is sent; there is no separate plain parameter.
            JSONObject json = JSONParser.getDataFromWeb_samsat2(data);
            try {
                // A null response yields a connection-problem row, a success value other than TRUE
                // yields a not-found row, each office yields one row, and an empty object yields
                // none.
                if (json != null) {
                    if(json.length() > 0) {
                        // getString turns a boolean true into "true", so either JSON form matches;
                        // a missing key throws and adds no row.
                        String str_status = json.getString("success");
                        if (str_status.equalsIgnoreCase("TRUE")) {

                            JSONArray jsonArray = json.getJSONArray("data");
                            int lenArray = jsonArray.length();
                            if (json != null) {
                                // Each office gives exactly one row. All its keys are read first,
                                // so a missing key stops the loop without a partial row, and
                                // earlier offices remain.
                                for (int jIndex = 0; jIndex < lenArray; jIndex++) {
                                    JSONObject innerObject = jsonArray.getJSONObject(jIndex);
                                    // Every key read here must be present, or the record throws
                                    // and ends the loop.
                                    String id = innerObject.getString("id");
                                    String kode = innerObject.getString("kode");
                                    String nama = innerObject.getString("nama");
                                    String alamat = innerObject.getString("alamat");

                                    String id_tipe_layanan = innerObject.getString("id_tipe_layanan");

                                    String lng = innerObject.getString("lng");
                                    String lat = innerObject.getString("lat");
                                    String telp = innerObject.getString("telp");

                                    // added data
                                    MyDataModel model = new MyDataModel();
                                    // Name, address and phone fill the first, third and fifth
                                    // slots, and the phone is prefixed with "Telp. ". The other
                                    // six slots stay blank.
                                    model.setName(nama);
                                    model.setEmail("");
                                    model.setPhone(alamat);

                                    model.setName2("");
                                    model.setEmail2("Telp. "+telp);
                                    model.setPhone2("");

                                    model.setName3("");
                                    model.setEmail3("");
                                    model.setPhone3("");

                                    rows.add(model);


                                }

                            } else {
                                MyDataModel model = new MyDataModel();
                                model.setName("Data tidak ditemukan!");
                                model.setEmail("Data salah.");
                                model.setPhone("Silahkan coba kembali.");
                                model.setName2("");
                                model.setEmail2("");
                                model.setPhone2("");
                                model.setName3("");
                                model.setEmail3("");
                                model.setPhone3("");
                                rows.add(model);
                            }
                        }else {
                            // Any success value other than true, ignoring case, gives a single
                            // not-found row.
                            MyDataModel model = new MyDataModel();
                            model.setName("Data tidak ditemukan!");
                            model.setEmail("Data salah.");
                            model.setPhone("Silahkan coba kembali.");
                            model.setName2("");
                            model.setEmail2("");
                            model.setPhone2("");
                            model.setName3("");
                            model.setEmail3("");
                            model.setPhone3("");
                            rows.add(model);
                        }


                    }

                }else{
                    // A null response from JSONParser is reported as a connection problem.
                    MyDataModel model = new MyDataModel();
                    model.setName("Kendala Koneksi!");
                    model.setEmail("Server sedang mengalami gangguan.");
                    model.setPhone("Silahkan coba beberapa saat lagi.");
                    model.setName2("");
                    model.setEmail2("");
                    model.setPhone2("");
                    model.setName3("");
                    model.setEmail3("");
                    model.setPhone3("");
                    rows.add(model);
                }
            } catch (JSONException e1) {
                // Only JSONException is caught, since nothing here parses numbers; rows built
                // before the error are still shown.
                Log.i("TAG", "" + e1.getLocalizedMessage());
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            dialog.dismiss();
            // Clearing first makes the new rows replace earlier ones. If two tasks overlap,
            // whichever finishes last decides what is shown.
            adapter.clear();
            list.addAll(rows);

            // An empty reply object, or an error before the first row, leaves the list empty after
            // clearing and shows the Snackbar instead.
            if (list.size() > 0) {
                adapter.notifyDataSetChanged();
            } else {
                Snackbar.make(findViewById(R.id.drawer_layout), "No Data Found", Snackbar.LENGTH_LONG).show();
            }
        }
    }

}
