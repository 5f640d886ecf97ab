/*
 * Lists one provider's packages and lets the user add, edit or archive them. Every successful
 * create, update or archive reloads the whole list through saveCallback and loadPackages, and
 * packagesCallback swaps in the result for both the local list and the adapter. The options menu
 * acts on the adapter's selected row, checked against the current list. Adding and editing share
 * one dialog form, which turns its fields into a Package through Gson and validates them before
 * sending.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.PackageRepository;
import app.api.ProviderApi;
import app.api.RequestCallback;
import app.api.RequestFacade;

import com.google.gson.JsonObject;
import com.velnevio.ringmd.datamodel.model.doctor.Package;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;
import com.velnevio.ringmd.screens.base.BaseRingDialog;
import com.velnevio.ringmd.screens.doctorslist.adapter.PackageListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages a provider (X_USER_ID) sells: add a package, or pick one in the list to edit or
 * archive it.
 */
public class ManagePackagesActivity extends BaseActivity {
    /**
     * Item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int MENU_EDIT = 1, MENU_ARCHIVE = 2;

    /**
     * Starts empty and is replaced wholesale by each load; menu actions index into it with the
     * adapter's selected position.
     */
    private List<Package> packages = new ArrayList<>();
    private PackageListAdapter adapter;
    /**
     * Defaults to the signed-in user's id when X_USER_ID is absent.
     */
    private long userId;

    private final RequestCallback<List<Package>> packagesCallback = new RequestCallback<List<Package>>() {
        @Override
        public void onSuccess(List<Package> result, boolean isRequestFinish) {
            if (!isFinishing()) {
                hideLoading();
                // The field and the adapter take the same new list, so adapter positions index the
                // same items here.
                packages = result;
                adapter.setPackages(result);
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            if (!isFinishing()) {
                hideLoading();
                showErrorDialog(null, errorMessage, false);
            }
        }
    };

    /**
     * A successful save or archive reloads from the server rather than patching the list locally;
     * a failure reuses the list's error handling.
     */
    private final RequestCallback<Package> saveCallback = new RequestCallback<Package>() {
        @Override
        public void onSuccess(Package result, boolean isRequestFinish) {
            if (!isFinishing()) {
                hideLoading();
                loadPackages();
            }
        }

        @Override
        public void onFailure(String errorMessage) {
            packagesCallback.onFailure(errorMessage);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_toolbar_list);
        setTitle(R.string.packages);
        userId = getIntent().getLongExtra("X_USER_ID", user.getId());
        adapter = new PackageListAdapter(this, packages);
        RecyclerView listView = (RecyclerView) findViewById(R.id.list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
        Button addButton = (Button) findViewById(R.id.add_btn);
        addButton.setVisibility(View.VISIBLE);
        addButton.setText(R.string.screens_add_package);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPackageForm(null);
            }
        });
        loadPackages();
    }

    private void loadPackages() {
        showLoading();
        ProviderApi.loadPackages(userId, true, packagesCallback);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_EDIT, Menu.NONE, R.string.edit);
        menu.add(Menu.NONE, MENU_ARCHIVE, Menu.NONE, R.string.screens_archive);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A position outside 0 to size-1, such as -1, leaves the item to the superclass.
        int position = adapter.getSelectedPosition();
        if ((item.getItemId() == MENU_EDIT || item.getItemId() == MENU_ARCHIVE) && position >= 0 && position < packages.size()) {
            if (item.getItemId() == MENU_EDIT) {
                showPackageForm(packages.get(position));
            } else {
                showLoading();
                // Archiving sends only the id, and the loading view stays up until saveCallback
                // reloads the list.
                PackageRepository.archivePackage(packages.get(position).getId(), saveCallback);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null package adds a new one; otherwise the form edits the given package.
     */
    private void showPackageForm(final Package pkg) {
        final View form = getLayoutInflater().inflate(R.layout.screens_package_form, null);
        final EditText nameInput = (EditText) form.findViewById(R.id.package_name);
        final EditText descriptionInput = (EditText) form.findViewById(R.id.package_description);
        final EditText sessionsInput = (EditText) form.findViewById(R.id.package_sessions);
        final EditText durationInput = (EditText) form.findViewById(R.id.duration);
        final EditText priceInput = (EditText) form.findViewById(R.id.price);
        final EditText currencyInput = (EditText) form.findViewById(R.id.package_currency);
        // Edit mode pre-fills every field, with counts written back as text; for example, 4
        // sessions shows "4".
        if (pkg != null) {
            nameInput.setText(pkg.getName());
            descriptionInput.setText(pkg.getDescription());
            sessionsInput.setText(String.valueOf(pkg.getNumberOfSessions()));
            durationInput.setText(String.valueOf(pkg.getDurationPerSession()));
            priceInput.setText(pkg.getPrice());
            currencyInput.setText(pkg.getCurrency());
        }
        BaseRingDialog dialog = new BaseRingDialog();
        dialog.setTitle(pkg == null ? R.string.screens_add_package : R.string.edit);
        dialog.setView(form);
        dialog.setNegativeButton(R.string.cancel, null, true);
        dialog.setPositiveButton(R.string.save, new BaseRingDialog.ButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, int which) {
                JsonObject json = new JsonObject();
                // id 0 marks a new package and edits keep the original id; whether createPackage
                // or updatePackage runs depends on pkg, not on this id.
                json.addProperty("id", pkg == null ? 0 : pkg.getId());
                json.addProperty("name", nameInput.getText().toString().trim());
                json.addProperty("description", descriptionInput.getText().toString().trim());
                json.addProperty("number_of_sessions", numberOf(sessionsInput));
                json.addProperty("duration_per_session", numberOf(durationInput));
                json.addProperty("price", priceInput.getText().toString().trim());
                json.addProperty("currency", currencyInput.getText().toString().trim());
                // The JSON keys must match the names Package is read under by the shared Gson
                // instance, or those values are dropped.
                Package edited = RequestFacade.getGson().fromJson(json, Package.class);
                // Invalid input returns before the dismiss below, so the form stays open; for
                // example, a blank name, or sessions "abc" that numberOf turns into 0, only shows
                // a toast.
                if (TextUtils.isEmpty(edited.getName()) || edited.getNumberOfSessions() <= 0) {
                    Toast.makeText(ManagePackagesActivity.this, R.string.screens_package_incomplete, Toast.LENGTH_LONG).show();
                    return;
                }
                dialog.dismissAllowingStateLoss();
                showLoading();
                if (pkg == null) {
                    PackageRepository.createPackage(edited, saveCallback);
                } else {
                    PackageRepository.updatePackage(edited, saveCallback);
                }
            }
        }, false);
        dialog.showAllowingStateLoss(getSupportFragmentManager(), "package_form");
    }

    /**
     * Blank text, non-numeric text or a value beyond int range gives 0; for example, " 3 " gives 3
     * after trimming.
     */
    private static int numberOf(EditText input) {
        try {
            return Integer.parseInt(input.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
