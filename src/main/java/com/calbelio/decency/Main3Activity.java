package com.calbelio.decency;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

/**
 * Main screen after sign-in. The bottom bar switches between the NCLEX classes, the IELTS classes
 * and the admin rooms, and opens the signed-in user's own profile.
 */
public class Main3Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        // On re-creation the fragment manager restores the fragment that was showing.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new ProfileFragment()).commit();
        }

        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                Fragment fragment;
                switch (item.getItemId()) {
                    case R.id.nav_nclex:
                        fragment = new ProfileFragment();
                        break;
                    case R.id.nav_ielts:
                        fragment = new Classfragment();
                        break;
                    case R.id.nav_admin:
                        fragment = new AdminFragment();
                        break;
                    default:
                        // Profile: no uid extra, so MyProfile shows the signed-in user. The tab
                        // selection stays where it was.
                        startActivity(new Intent(Main3Activity.this, MyProfile.class));
                        return false;
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
                return true;
            }
        });
    }
}
