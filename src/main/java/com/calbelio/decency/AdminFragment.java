/*
 * Fragment listing the admin chatrooms the signed-in user has joined. Shortly after the view is
 * created it attaches a value listener to the user's node under decencydata/users; on each update
 * it checks adminaccess, and either shows the no-access panel or rebuilds the rows. Rebuilding
 * fills jsonArray with a fixed catalogue through AddClasses, then passes each classroom entry's
 * cid and join time to unlockclasses, which adds a ClassData row for the catalogue entry with that
 * id into the list shared with AdminAdapter. AddClasses must run before unlockclasses, which reads
 * jsonArray.
 */
package com.calbelio.decency;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminFragment  extends Fragment {

    ProgressBar student_progress;
    FirebaseAuth fAuth;
    FirebaseUser fUser;
    DatabaseReference db;

    private RecyclerView recycler;

    private AdminAdapter listAdapter;
    /**
     * The same list object the adapter reads; it is cleared and refilled here, then the adapter is
     * notified.
     */
    private ArrayList<ClassData> contactsList = new ArrayList<>();

    /**
     * Catalogue of admin rooms, rebuilt by AddClasses on each update and read by unlockclasses.
     */
    JSONArray jsonArray;

    /**
     * Holds the cid of the last classroom entry processed.
     */
    String classid;
    ConstraintLayout noAdminAccess;
    /**
     * Replaced by the adminaccess value on each update; that value is null when the node is
     * absent.
     */
    Boolean ifAdmin = false;
    LinearLayout noClass;

    Button clickToRegister;
    TextView reportText;
    TextView textreportDesc;
    ValueEventListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v= inflater.inflate(R.layout.admin_access,container,false);
        fAuth = FirebaseAuth.getInstance();
        fUser = fAuth.getCurrentUser();

        student_progress=v.findViewById(R.id.student_progress);
        recycler = v.findViewById(R.id.recycler_viewclass);
        noAdminAccess = v.findViewById(R.id.noAdminAccess);
        reportText = v.findViewById(R.id.reportText);
        textreportDesc = v.findViewById(R.id.textreportDesc);
        clickToRegister = v.findViewById(R.id.clickToRegister);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(layoutManager);

        recycler.setVisibility(View.VISIBLE);
        // Given the activity as context, which the adapter uses to start ChatActivity and show
        // WebViewer.
        listAdapter = new AdminAdapter(contactsList, getActivity());
        recycler.setAdapter(listAdapter);


        noClass = v.findViewById(R.id.noClass);

        // Created on the calling thread, the main thread here, so the runnable and its view
        // updates run there after the 150 ms delay.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                // Any exception while attaching, e.g. a null fUser when no one is signed in, is
                // swallowed; nothing is attached and listener stays null.
                try{
                    //get the children data from the decencydata store
                    db = FirebaseDatabase.getInstance().getReference("decencydata/users").child(fUser.getUid());

                    // A value listener fires again on every change under the user node, so the
                    // list is rebuilt on each update. It is removed in onDestroyView.
                    listener = db.addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            // Everything is hidden first, so each update shows only the panels its
                            // own branch turns on.
                            student_progress.setVisibility(View.GONE);
                            recycler.setVisibility(View.GONE);
                            noClass.setVisibility(View.GONE);
                            //check first if the user has admin access
                            ifAdmin = (Boolean) dataSnapshot.child("adminaccess").getValue();

                            // Boolean.TRUE.equals treats a missing flag the same as false, without
                            // unboxing a null.
                            if(Boolean.TRUE.equals(ifAdmin)){
                                noAdminAccess.setVisibility(View.GONE);
                                recycler.setVisibility(View.VISIBLE);


                                AddClasses();

                                //get the classes of the user
                                DataSnapshot classroom = dataSnapshot.child("classroom");

                                // Cleared before refilling so repeated callbacks do not duplicate
                                // rows. With no classroom entries the loop never runs, so the
                                // not-registered panel is shown here.
                                contactsList.clear();
                                listAdapter.notifyDataSetChanged();
                                if (classroom.getChildrenCount() == 0) {
                                    NoClass();
                                }
                                for (DataSnapshot classRoom:classroom.getChildren()) {

                                    // String.valueOf turns a missing cid into the text null, which
                                    // matches no catalogue id.
                                    classid = String.valueOf(classRoom.child("cid").getValue());
                                    // Whole numbers come back from the database as Long.
                                    Long joined = (Long) classRoom.child("joined").getValue();
                                    unlockclasses(classid, joined);

                                }

                            }else{
                                noAdminAccess.setVisibility(View.VISIBLE);
                                recycler.setVisibility(View.GONE);
                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });

                }catch(Exception e){}
            }
        };
        handler.postDelayed(runnable, 150);

        return v;
    }

    /**
     * Rebuilds jsonArray with seven rooms, each with an id, a name and 365 days of validity. The
     * order here is the order unlockclasses scans them in.
     */
    public void AddClasses(){

        JSONObject store = new JSONObject();
        try {
            store.put("id","admin_001");
            store.put("validfor",365);
            store.put("name","General Admin Forum");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject store2 = new JSONObject();
        try {
            store2.put("id","admin_002");
            store2.put("validfor",365);
            store2.put("name","Administrative Department");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject store3 = new JSONObject();
        try {
            store3.put("id","admin_003");
            store3.put("validfor",365);
            store3.put("name","Accounting Department");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject store4 = new JSONObject();
        try {
            store4.put("id","admin_004");
            store4.put("validfor",365);
            store4.put("name","Licensure Department");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject store5 = new JSONObject();
        try {
            store5.put("id","admin_005");
            store5.put("validfor",365);
            store5.put("name","Public Relations");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONObject store6 = new JSONObject();
        try {
            store6.put("id","admin_006");
            store6.put("validfor",365);
            store6.put("name","Education Department(NCLEX)");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject store7 = new JSONObject();
        try {
            store7.put("id","admin_007");
            store7.put("validfor",365);
            store7.put("name","Education Department(IELTS)");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        jsonArray = new JSONArray();
        jsonArray.put(store);
        jsonArray.put(store2);
        jsonArray.put(store3);
        jsonArray.put(store4);
        jsonArray.put(store5);
        jsonArray.put(store6);
        jsonArray.put(store7);


    }

    /**
     * Scans the catalogue for the entry whose id equals classid and appends one row built from its
     * name, id, validity and the given join time. Catalogue ids are distinct, so one call adds at
     * most one row, but two classroom entries with the same cid add two rows.
     */
    public void unlockclasses(String classid, Long joined){

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject classroom = jsonArray.getJSONObject(i);
                    String passedID = classroom.getString("id");
                    String className = classroom.getString("name");
                    int validfor = classroom.getInt("validfor");

                    // NoClass runs for each non-matching entry seen while the list is empty. For
                    // classid admin_003 it runs for admin_001 and admin_002, and the match then
                    // hides the panel again.
                    if(passedID.equals(classid)){
                        contactsList.add( new ClassData(className,passedID,true,joined,validfor));
                        noClass.setVisibility(View.GONE);
                        recycler.setVisibility(View.VISIBLE);
                    }else if(contactsList.isEmpty()==true){

                        NoClass();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }catch(Exception e){}

        // Notified once per classroom entry, after its scan.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Switches the screen to the not-registered panel and hides the register button; a later match
     * in unlockclasses switches the list back.
     */
    public void NoClass(){

        reportText.setText("YOU ARE NOT REGISTERED ON ANY ADMIN CHATROOM");
        clickToRegister.setVisibility(View.GONE);
        textreportDesc.setText("Please contact the Admin Control Panel");
        recycler.setVisibility(View.GONE);
        noClass.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener fills this view, so it goes with it. It is null until the delayed attach
        // has run, or when no one is signed in.
        if (listener != null) {
            db.removeEventListener(listener);
        }
    }
}
