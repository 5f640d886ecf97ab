package com.velnevio.ringmd.screens.base;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import app.util.ResourceHelper;
import app.util.ViewUtils;

import com.velnevio.ringmd.evideodoc.R;

/**
 * Hosts a SimpleEditorFragment, captured when it attaches. Subclasses receive the trimmed content
 * through saveContent.
 */
public abstract class EditorActivity extends BaseActivity {
    protected SimpleEditorFragment editorFragment;

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof SimpleEditorFragment) {
            // The menu handler and applyFormatterButtons both dereference editorFragment, so they
            // rely on this attach having happened.
            editorFragment = (SimpleEditorFragment) fragment;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_common, menu);
        MenuItem saveMenuItem = menu.findItem(R.id.action_done);

        Drawable drawable = ResourceHelper.createShapedIconSelector(this,
                android.R.attr.state_enabled, 0,
                -1, -1,
                1, -1,
                Color.BLACK, 0, 0);

        saveMenuItem.setIcon(drawable);
        saveMenuItem.setVisible(true);
        saveMenuItem.setEnabled(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ViewUtils.hideKeyboard(((Toolbar) findViewById(R.id.toolbar)), this);

        if (item.getItemId() == R.id.action_done) {
            // getContent may block for up to a second while waiting for the page.
            String updatedContent = editorFragment.getContent().toString().trim();
            saveContent(updatedContent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // applies the format bar button mask passed in the intent
    public void applyFormatterButtons() {
        // A missing extra gives 0, which hides the editor's entire format bar.
        final int formatterButtons = getIntent().getIntExtra("EXTRA_FORMATTER", 0);
        editorFragment.setEnabledButtons(formatterButtons);
    }

    protected abstract void saveContent(final String updatedContent);

}
