/*
 * Shows the terms and acts on one of two buttons; only agreeing is stored, through
 * SharedInfoService.
 */
package com.obtazo.nmh.streamingapp.statement.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.SplashActivity;
import com.obtazo.nmh.streamingapp.statement.SharedInfoService;

/**
 * The terms: agreeing stores it and goes back to the splash; declining closes the app.
 */
public class ProtocolActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        findViewById(R.id.btnAgree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is written before the splash starts again, and finishing keeps Back
                // from returning to the terms.
                SharedInfoService.getInstance(ProtocolActivity.this).setIsAgree(true);
                startActivity(new Intent(ProtocolActivity.this, SplashActivity.class));
                finish();
            }
        });
        findViewById(R.id.btnDecline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes this activity and those below it in the task with the same affinity,
                // without storing anything.
                finishAffinity();
            }
        });
    }
}
