/*
 * Tabbed backup screen that hosts DictionaryBackup and, outside WA mode, BackupApp as child
 * activities. In WA mode only the dictionary tab is added, and its indicator is hidden.
 * BackupApp.ParentAct is set to this activity before the database tab's intent is built.
 */
package com.obleria.code;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.obleria.R;

public class Backup extends TabActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.backup);

        Button btn_backup_home = (Button) this.findViewById(R.id.btn_backup_home);
        btn_backup_home.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        final TabHost tabHost = getTabHost();
        TabHost.TabSpec dict = tabHost.newTabSpec("Dic");
        TabHost.TabSpec db = tabHost.newTabSpec("DB");
        // Each tab indicator is a separately inflated tab_layout with its own label text.
        RelativeLayout tabIndicatorDict = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_layout, null);
        ((TextView) tabIndicatorDict.findViewById(R.id.TabLabel)).setText("Dictionary");
        dict.setIndicator(tabIndicatorDict);
        // set database tab if no WA
        if (!InspectionActivity.isWA)
        {
            RelativeLayout tabIndicatorDB = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.tab_layout, null);
            ((TextView) tabIndicatorDB.findViewById(R.id.TabLabel)).setText("Database");
            db.setIndicator(tabIndicatorDB);
            BackupApp.ParentAct = this;
            db.setContent(new Intent(this, BackupApp.class));
        } else // hide the dictionary tab indicator for WA
          tabIndicatorDict.setVisibility(View.GONE);
        dict.setContent(new Intent(this, DictionaryBackup.class));
        tabHost.addTab(dict);
        // The database tab is added under the same condition that gave it an indicator, since
        // TabHost rejects a tab spec without one.
        if (!InspectionActivity.isWA) tabHost.addTab(db);
    }

    /**
     * Only delegates to the superclass; no permission result is handled here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
