/*
 * Shows the vehicle and tax record for one plate number passed in by intent, while keeping a
 * banner ad and the shared interstitial loaded. onCreate reads the plate and plate-code extras,
 * encrypts them with MCrypt into a hex request string, then starts GetDataTaskPkb, which fetches
 * JSON through JSONParser off the UI thread. The task turns each record into two MyDataModel rows,
 * formatting amounts with currencyFormat and dates with formateDateFromstring, and hands them to
 * the list and adapter in onPostExecute. Tapping a row or pressing back shows the interstitial
 * held statically by MainActivity, which onCreate replaces with one created and loaded for this
 * screen.
 */
package com.sydeza.mycores;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.sydeza.mycores.adapter.MyArrayAdapter;
import com.sydeza.mycores.model.MyDataModel;
import com.sydeza.mycores.parser.JSONParser;
import com.sydeza.mycores.utils.MCrypt;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Main3Activity extends AppCompatActivity {

    /**
     * Passed to the adapter at construction; it stays empty until the task's onPostExecute appends
     * the gathered rows.
     */
    private ArrayList<MyDataModel> list;
    private ListView listView;
    private MyArrayAdapter adapter;
    /**
     * requestData first holds the raw plate number and is then overwritten with the hex-encoded
     * encrypted query; kodePlat keeps its plain value because doInBackground sends it as a
     * separate parameter.
     */
    private String requestData,kodePlat;
    private TextView timerData;
   /**
    * Encrypts the query string once, in onCreate.
    */
   MCrypt data_enc = new MCrypt();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The interstitial lives in a static field of MainActivity so its showInterstitial can
        // reach it from here. Assigning a new instance bound to this activity replaces any earlier
        // one, and loading starts now so it may be ready by the first tap or back press.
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
        // The banner uses its own request, separate from the interstitial's.
        mAdView.loadAd(adRequest2);

        // These empty values last only until the extras are read below.
        requestData = "";
        kodePlat = "";
        try{
            // Both extras may be absent, and getStringExtra then returns null. The whole block
            // shares one catch, so a failure here leaves requestData with its unencrypted value.
            requestData = getIntent().getStringExtra("EXTRA_TIMERDATA");
            kodePlat = getIntent().getStringExtra("EXTRA_KURIR");
            // An empty EXTRA_KURIR value makes kodePlat default to "1". kodePlat is also passed to
            // the task on its own.
            if(kodePlat.isEmpty())
                kodePlat = "1";

            // Request parameters are sent encrypted and hex encoded
            requestData = MCrypt.bytesToHex( data_enc.encrypt("no_polisi="+requestData+"&kode_plat="+kodePlat+"&ads="+getString(R.string.banner_ad_unit_id)) );

        }catch(Exception e){
            // The activity carries on after logging, so the task below is still started even when
            // reading or encryption failed.
            e.printStackTrace();
        }

        list = new ArrayList<>();
        // The adapter shows nothing until onPostExecute appends rows and calls
        // notifyDataSetChanged.
        adapter = new MyArrayAdapter(Main3Activity.this, list);

        // The task copies requestData into its own field when it is constructed, so the encryption
        // above must finish first. list and adapter are assigned before it starts, since
        // onPostExecute uses them.
        new GetDataTaskPkb().execute();


        // Binding the ListView after the task has started is still in time, because onPostExecute
        // is delivered on the UI thread only after onCreate returns.
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every row tap shows the interstitial; position and id are ignored.
                MainActivity.showInterstitial();
            }
        });


        // getSupportActionBar is non-null here because setSupportActionBar was called with the
        // toolbar above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Parses amount as a double and formats it with grouping and exactly two decimals, using the
     * default locale's separators. For example, "1500000" gives "1,500,000.00" where a comma
     * groups and a dot marks decimals. A non-numeric string throws NumberFormatException, which
     * the task's catch handles.
     */
    public static String currencyFormat(String amount) {
        // Only the digit just before the point is mandatory, so a value under one keeps a leading
        // zero: 0.5 becomes "0.50".
        DecimalFormat formatter = new DecimalFormat("###,###,##0.00");
        return formatter.format(Double.parseDouble(amount));
    }

    /**
     * Reparses inputDate with inputFormat and writes it with outputFormat, both in the default
     * locale. With the task's patterns, a year-month-day string comes back as day-month-year with
     * the same digits. Unparseable input returns the empty string instead of throwing, so a bad
     * date shows blank and does not end the task's loop.
     */
    public static String formateDateFromstring(String inputFormat, String outputFormat, String inputDate){

        Date parsed = null;
        String outputDate = "";

        SimpleDateFormat df_input = new SimpleDateFormat(inputFormat, Locale.getDefault());
        SimpleDateFormat df_output = new SimpleDateFormat(outputFormat, Locale.getDefault());

        try {
            // parse(String) reads from the start and may ignore trailing text, so a value that
            // also carries a time still yields its date part. Default lenient parsing rolls
            // out-of-range fields over instead of rejecting them.
            parsed = df_input.parse(inputDate);
            outputDate = df_output.format(parsed);

        } catch (ParseException e) {

        }

        return outputDate;

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back finishes the activity first, then shows the interstitial this screen's onCreate
        // loaded.
        MainActivity.showInterstitial();
    }

    /**
     * Background lookup for the encrypted plate request. Rows are gathered off the UI thread and
     * only join the shared list, and reach the adapter, in onPostExecute.
     */
    class GetDataTaskPkb extends AsyncTask<Void, Void, Void> {
        /**
         * Created and shown in onPreExecute and dismissed in onPostExecute, both on the UI thread.
         */
        ProgressDialog dialog;
        /**
         * Each record adds two entries here, vehicle then tax. The other outcomes add a single
         * message row or none.
         */
        ArrayList<MyDataModel> rows = new ArrayList<>();
        /**
         * Snapshot taken at construction; later changes to requestData do not reach this task.
         */
        String data = requestData.toString();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog needs the activity as its context, not the application.
            dialog = new ProgressDialog(Main3Activity.this);
            dialog.setTitle(R.string.app_name);
            dialog.setMessage("Checking Data");
            dialog.show();
        }



        @Nullable
        @Override
        protected Void doInBackground(Void... arg0) {
            // kodePlat is sent in plain text next to the encrypted string that already contains it.
            JSONObject json = JSONParser.getDataFromWeb_cekpkb(data,kodePlat.toString());
            // A null response yields a connection-problem row, a success value other than TRUE
            // yields a not-found row, each record yields two rows, and an empty object yields
            // none.
            try {
                if (json != null) {
                    // An empty object adds no row, so onPostExecute falls back to the Snackbar.
                    if(json.length() > 0) {
                        // getString also turns a boolean true into "true", so the comparison
                        // matches JSON true or the string in any case. A missing key throws
                        // JSONException and adds no row.
                        String str_status = json.getString("success");
                        if (str_status.equalsIgnoreCase("TRUE")) {

                            // A missing or non-array data field throws JSONException here, before
                            // any row is added.
                            JSONArray jsonArray = json.getJSONArray("data");
                            int lenArray = jsonArray.length();
                            if (json != null) {
                                // All of a record's fields are read before either model is built,
                                // so a failing record adds nothing while earlier records keep
                                // their two rows each. For example, a bad third record leaves four
                                // rows.
                                for (int jIndex = 0; jIndex < lenArray; jIndex++) {
                                    JSONObject innerObject = jsonArray.getJSONObject(jIndex);
                                    String no_polisi = innerObject.getString("no_polisi");
                                    String nm_merek_kb = innerObject.getString("nm_merek_kb");
                                    String no_rangka_display = innerObject.getString("no_rangka_display");
                                    String no_mesin_display = innerObject.getString("no_mesin_display");
                                    String milik_ke = innerObject.getString("milik_ke");

                                    String nm_model_kb = innerObject.getString("nm_model_kb");
                                    String th_buatan = innerObject.getString("th_buatan");
                                    // Dates arrive as year-month-day and are shown day-month-year;
                                    // a date that fails to parse shows blank.
                                    String tg_akhir_pajak = formateDateFromstring("yyyy-MM-dd", "dd-MM-yyyy", innerObject.getString("tg_akhir_pajak"));
                                    String tg_akhir_stnkb = formateDateFromstring("yyyy-MM-dd", "dd-MM-yyyy", innerObject.getString("tg_akhir_stnkb"));
                                    String warna_kb = innerObject.getString("warna_kb");
                                    String bbn_pok = innerObject.getString("bbn_pok");
                                    String bbn_den = innerObject.getString("bbn_den");

                                    // A non-numeric amount (see currencyFormat) ends the loop
                                    // like a missing key.
                                    String pkb_pok = currencyFormat(innerObject.getString("pkb_pok"));
                                    String pkb_den = currencyFormat(innerObject.getString("pkb_den"));
                                    String swd_pok = currencyFormat(innerObject.getString("swd_pok"));
                                    String swd_den = currencyFormat(innerObject.getString("swd_den"));
                                    String adm_stnk = currencyFormat(innerObject.getString("adm_stnk"));
                                    String adm_tnkb = currencyFormat(innerObject.getString("adm_tnkb"));

                                    // The shown total is the server's jumlah value, formatted like
                                    // the other amounts, not a sum computed here.
                                    String jumlah = currencyFormat(innerObject.getString("jumlah"));


                                    // These keys are read with getString, so a record without them
                                    // throws and is dropped.
                                    String tg_bayar_bank = innerObject.getString("tg_bayar_bank");
                                    String jam_bayar_bank = innerObject.getString("jam_bayar_bank");


                                    // vehicle data
                                    MyDataModel model = new MyDataModel();
                                    // The first row fills all nine text slots with vehicle
                                    // identity. The labels are padded with spaces to line the
                                    // values up.
                                    model.setName("No. POL       : " + no_polisi);
                                    model.setEmail("Merk             : " + nm_merek_kb);
                                    model.setPhone("Tipe             : " + nm_model_kb);

                                    model.setName2("Tahun           : "+ th_buatan);
                                    model.setEmail2("Warna           : " + warna_kb);
                                    model.setPhone2("No. Mesin    : " + no_mesin_display);

                                    model.setName3("No. Rangka  : " + no_rangka_display);
                                    // The owner ID line always has an empty value.
                                    model.setEmail3("KTP Pemilik : ");
                                    model.setPhone3("Milik ke         : " + milik_ke);

                                    rows.add(model);


                                    // tax data
                                    MyDataModel model2 = new MyDataModel();
                                    // The second row of the same record holds the charges, the
                                    // total and the two formatted dates.
                                    model2.setName("PKB Pokok           :      " + pkb_pok);
                                    model2.setEmail("PKB Denda           :        " + pkb_den);
                                    model2.setPhone("SWDKLLJ Pokok :   " + swd_pok);

                                    model2.setName2("SWDKLLJ Denda :    " + swd_den);
                                    model2.setEmail2("PNBP STNK         :      " + adm_stnk);
                                    model2.setPhone2("PNBP TNBK         :      " + adm_tnkb);

                                    model2.setName3("Total                    :    " + jumlah);
                                    model2.setEmail3("Tanggal Pajak     :   " + tg_akhir_pajak);
                                    model2.setPhone3("Tanggal STNK     :    " + tg_akhir_stnkb);

                                    rows.add(model2);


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
                            // Any success value other than true, ignoring case, produces one
                            // not-found row with its last six slots blank.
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
                    // All nine slots are set, even to empty, so this message row has the same
                    // shape as data rows.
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
            } catch (JSONException | NumberFormatException e1) {
                // Parse and number errors are only logged. Rows added before the failure are still
                // delivered.
                Log.i("TAG", "" + e1.getLocalizedMessage());
            }
            // The result travels in rows, not in the return value.
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the UI thread, so the dialog, list and Snackbar may be touched
            // here.
            dialog.dismiss();
            // Appending is enough here because each activity instance starts the task only once,
            // on an empty list.
            list.addAll(rows);

            // The list stays empty only when the response was an empty JSON object or a parse
            // error came before the first row.
            if (list.size() > 0) {
                adapter.notifyDataSetChanged();
            } else {
                // Snackbar.make needs the drawer_layout view to exist in activity_main3.
                Snackbar.make(findViewById(R.id.drawer_layout), "No Data Found", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    

}
