/*
 * Shows a list of promoted apps with localised text, where tapping a row opens that app's store
 * page. checkAndStart decides whether to launch the activity. With version checking on, it skips
 * the launch if the stored version equals THIS_SELF_ADS_VER. With checkFirstInstall, it launches
 * only when this package has the earliest first-install time among the listed packages that are
 * installed. The static mVersionCheckFlag carries the checking setting into the activity, which
 * hides both buttons when it is off. onCreate drops this app's own entry, and onResume applies
 * locale text and enables the list.
 */
package com.lanvivel.smscollectcall2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class SelfAdsActivity extends AppCompatActivity {
    final static String TAG = "SelfAdsActivity";

    /**
     * The "Don't show again" button stores this number and checkAndStart compares against it, so
     * raising it shows the list again to users who dismissed it before.
     */
    final static int THIS_SELF_ADS_VER = 4;
    final static String mPrefSelfAdsVer = "self_ads_ver";

    /**
     * Static so the value passed to checkAndStart reaches the activity instance it launches; the
     * last call wins, and it defaults to true.
     */
    private static boolean mVersionCheckFlag = true;
    private Context mThis = this;

    private ListView mListView = null;
    private NewArrayAdapter mAdapter = null;
    /**
     * In each string array index 0 is Korean and index 1 is used for every other locale; onResume
     * picks the index.
     */
    private String[] mStringTitle = {
            "Examplesoft 자체 광고",
            "Examplesoft Self Ads"
    };
    private String[] mStringHeader = {
            "Examplesoft 의 다른 앱을 소개합니다.",
            "Introduce Examplesoft's other apps"
    };
    private String[] mStringButtonLater = {
            "나중에",
            "Later"
    };
    private String[] mStringButtonDoNotShowAgain = {
            "다시 표시 안함",
            "Don't show again"
    };
    private TextView mTextViewHeader = null;
    private Button mButtonLater = null;
    private Button mButtonDoNotShowAgain = null;

    public static void checkAndStart(
            Context context,
            boolean enableVersionChecking,
            boolean checkFirstInstall
    ) {
        final String[] packageNameBase = {
                "com.lanvivel.smscollectcall2",
                "com.lanvivel.missedcallalert",
                "com.lanvivel.memory2"
        };
        mVersionCheckFlag = enableVersionChecking;

        if (mVersionCheckFlag) {
            // The default of 0 never equals the version number, so users who never dismissed the
            // list pass this check.
            int prefedVer = L.Pref.getInt(context, mPrefSelfAdsVer, 0 /* 초기값은 0 */);
            if (prefedVer == THIS_SELF_ADS_VER) {
                /**
                 * 현재 버전의 Ads 를 이미 Show 했으므로 더 이상 광고 안함
                 */
                return;
            }
        }

        // Example: if one listed app was installed at time 200 and another at 100, the second is
        // chosen, and the list is shown only when the second is this app. Packages that are not
        // installed are skipped. If none is found, the name stays empty, fails the comparison
        // below, and nothing is launched.
        if (checkFirstInstall) {
            PackageManager pm = context.getPackageManager();
            String firstInstalledPackageName = "";
            long firstInstallTime = 0;

            for (int i = 0; i < packageNameBase.length; i++) {
                long installedTime;
                try {
                    installedTime = pm.getPackageInfo(packageNameBase[i], 0).firstInstallTime;
                    Log.d(TAG,
                            "checkAndStart(): "
                                    + "packageName=" + packageNameBase[i]
                                    + ", installedTime=" + installedTime
                    );
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d(TAG,
                            "checkAndStart(): "
                                    + "packageName=" + packageNameBase[i]
                                    + " Not Found");
                    continue;
                }

                // A time of 0 means no candidate has been found yet, so the first installed
                // package found is taken as it is.
                if (firstInstallTime == 0) {
                    firstInstallTime = installedTime;
                    firstInstalledPackageName = packageNameBase[i];
                }
                else {
                    if (firstInstallTime > installedTime) {
                        firstInstallTime = installedTime;
                        firstInstalledPackageName = packageNameBase[i];
                    }
                }
            }

            if (!firstInstalledPackageName.equals(context.getPackageName())) {
                Log.e(TAG,
                        "checkAndStart(): "
                                + "Not the first install package"
                                + " (current=" + firstInstalledPackageName + ")");
                return;
            }
        }

        Intent intent = new Intent(context, SelfAdsActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as a service or application,
        // start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Row data for the list. isNew controls the visibility of the "new" label, and textKor and
     * textDef are the Korean and default descriptions.
     */
    private MyArray[] mArray = {
            new MyArray(
                    R.drawable.ic_launcher_smscollectcall2,
                    "com.lanvivel.smscollectcall2",
                    "[문자콜렉트콜2]\n\n사랑하는 사람 또는 자녀가 무료로 나에게 전화할 수 있도록 하고 싶다면, 이 앱을 이용해 보세요.",
                    "[SMS Collect Call2]\n\nIf you want your loved ones or children to call me for free, try this app",
                    true
            ),
            new MyArray(
                    R.drawable.ic_launcher_missedcallalert,
                    "com.lanvivel.missedcallalert",
                    "[전화알림]\n\n부재중 전화 또는 읽지 않은 문자메세지가 있는 경우, 알람 또는 진동으로 알려드립니다.",
                    "[Missed Call Alert]\n\nIf you have missed calls or unread SMS messages, it will inform you using alarm or vibration.",
                    false
            ),
            new MyArray(
                    R.drawable.ic_launcher_memory2,
                    "com.lanvivel.memory2",
                    "[간편 기억2]\n\n일상 생활 중에 기억하고 싶은 것들을 간단하게 사진으로 찍어 저장하고, 기억하세요.",
                    "[Snapshot Memo2]\n\nTake a picture of things what you want to remember in the daily life, save it. This app will be helpful to your memory.",
                    false
            )
    };

    /**
     * Replaces mArray with a copy that leaves out the entry for the running package. For example,
     * the three entries become two when running as the first package. Arrays with fewer than two
     * entries, or with no matching entry, are left unchanged. The copy is sized for exactly one
     * match.
     */
    private void rebuildArray() {
        int index1 = 0;
        int index2 = 0;
        boolean foundThisPackage = false;
        if (mArray.length < 2) {
            return;
        }
        String currentPackageName = getPackageName();
        /**
         * 현재 패키지명으로 자기 자신을 보여줄 필요가 없으므로,
         * 현재 패키지명과 동일한 Array 데이터는 Ads 를 보여주지 않는다.
         */
        for (index1 = 0; index1 < mArray.length; index1++) {
            if (mArray[index1].packageName.equals(currentPackageName)) {
                foundThisPackage = true;
                break;
            }
        }
        if (foundThisPackage == false) {
            return;
        }

        MyArray[] tempArray = new MyArray[mArray.length - 1];
        for (index1 = 0, index2 = 0;
             index1 < mArray.length;
             index1++
        ) {
            if (mArray[index1].packageName.equals(currentPackageName)) {
                continue;
            }
            tempArray[index2++] = mArray[index1];
        }
        mArray = tempArray;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_ads);

        // Must run before the adapter and click listener are set up, since getCount and
        // onItemClick index mArray and row positions must match the filtered array.
        rebuildArray();

        mTextViewHeader = findViewById(R.id.selfAdsTextViewHeader);

        mButtonLater = findViewById(R.id.selfAdsButtonLater);
        mButtonLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Without version checking the dismissal choices would have no effect, so both buttons are
        // hidden.
        if (mVersionCheckFlag == false) {
            mButtonLater.setVisibility(View.GONE);
        }

        mButtonDoNotShowAgain = findViewById(R.id.selfAdsButtonDoNotShowAgain);
        mButtonDoNotShowAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the current version makes checkAndStart return early on later calls while
                // version checking is on.
                L.Pref.putInt(mThis, mPrefSelfAdsVer, THIS_SELF_ADS_VER);
                finish();
            }
        });
        if (mVersionCheckFlag == false) {
            mButtonDoNotShowAgain.setVisibility(View.GONE);
        }

        mListView = findViewById(R.id.selfAdsListView);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "ListView.onItemClick(): pos=" + position);
                L.Util.openAppStore(mThis, mArray[position].packageName, true);
            }
        });
        mAdapter = new NewArrayAdapter(this);
        // The list accepts taps only between onResume and onPause, so store links open only while
        // the activity is in the foreground.
        mListView.setEnabled(false);

        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume() ...");

        int defaultLocaleIndex = 0;
        if (L.Util.localeEqualsKorea(mThis) == false) {
            defaultLocaleIndex = 1;
        }
        setTitle(mStringTitle[defaultLocaleIndex]);

        mTextViewHeader.setText(mStringHeader[defaultLocaleIndex]);

        mButtonLater.setText(mStringButtonLater[defaultLocaleIndex]);

        mButtonDoNotShowAgain.setText(mStringButtonDoNotShowAgain[defaultLocaleIndex]);

        // Redraws the rows so they pick up text for the current locale.
        mAdapter.notifyDataSetChanged();
        mListView.setEnabled(true);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause() ...");
        mListView.setEnabled(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mListView.setAdapter(null);
        super.onDestroy();
    }


    /**
     * Created without backing data: getCount and getView read mArray directly, so the row count
     * follows the filtered array.
     */
    class NewArrayAdapter extends ArrayAdapter {
        Activity context;

        NewArrayAdapter(Activity context) {
            super(context, R.layout.activity_self_ads_list_row);
            this.context = context;
        }

        @Override
        public int getCount() {
            return mArray.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one and inflates a new row only when it
            // is null.
            View rowView = convertView;
            LayoutInflater inflater = context.getLayoutInflater();

            if (rowView == null) {
                rowView = inflater.inflate(R.layout.activity_self_ads_list_row, null);
            }

            ImageView imageView = rowView.findViewById(R.id.selfAdsImageView);
            imageView.setImageResource(mArray[position].imageId);

            TextView textView = rowView.findViewById(R.id.selfAdsTextView);
            TextView linkView = rowView.findViewById(R.id.selfAdsTextViewLink);
            // ARGB 0xFF0000FF is opaque blue, set on every bind so recycled rows keep the link
            // colour.
            linkView.setTextColor(0xFF0000FF);

            if (L.Util.localeEqualsKorea(mThis)) {
                textView.setText(mArray[position].textKor);
                linkView.setText("앱스토어 보러가기");
            }
            else {
                textView.setText(mArray[position].textDef);
                linkView.setText("Go to AppStore");
            }

            TextView newView = rowView.findViewById(R.id.selfAdsTextViewNew);
            if (mArray[position].isNew) {
                newView.setVisibility(View.VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the label's space, so rows with and without it
                // share the same layout.
                newView.setVisibility(View.INVISIBLE);
            }

            return rowView;
        }
    }

    class MyArray {
        int imageId;
        String packageName;
        String textKor;
        String textDef;
        boolean isNew;

        public MyArray(
                int imageId,
                String packageName,
                String textKor,
                String textDef,
                boolean isNew
        ) {
            this.imageId = imageId;
            this.packageName = packageName;
            this.textKor = textKor;
            this.textDef = textDef;
            this.isNew = isNew;
        }
    }
}
