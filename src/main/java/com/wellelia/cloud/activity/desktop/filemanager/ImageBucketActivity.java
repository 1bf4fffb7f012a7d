/*
 * Lists image albums taken from MediaIndex for the file type passed in the intent, and reloads
 * them on every resume. Tapping an album forwards its id and name, the current path, the type and
 * the from-type. Depending on fromType it opens ImageChooserActivity for a result (4106 or 4111)
 * or ImageListActivity. A RESULT_OK reply to either chooser request is handed unchanged to this
 * activity's caller and the activity finishes. A loading indicator is shown from onCreate until
 * the first load succeeds or fails.
 */
package com.wellelia.cloud.activity.desktop.filemanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelia.cloud.R;
import com.wellelia.cloud.base.BaseActivity;
import com.wellelia.cloud.cache.db.dao.MediaIndex;
import com.wellelia.cloud.image.ImageLoader;
import com.wellelia.cloud.media.AlbumModel;
import com.wellelia.cloud.util.ViewUtil;
import com.wellelia.cloud.view.DividerItemDecoration;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ImageBucketActivity extends BaseActivity{

    private ImageAlbumAdapter adapter;
    private View emptyView;
    /**
     * currentPath, fileType and fromType are read once in onCreate, with defaults of 15 for type
     * and 24657 for from-type.
     */
    private String currentPath;
    private int fileType;
    private int fromType;

    /**
     * Makes sure the loading indicator is hidden only once, since every onResume starts a new
     * load.
     */
    private boolean initialLoadDone = false;

    private class ImageAlbumAdapter extends RecyclerView.Adapter<ImageAlbumAdapter.AlbumViewHolder> {

        /**
         * Null until the first setBuckets call; getItemCount reports 0 until then.
         */
        private List<AlbumModel> buckets;


        @Override
        public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_album, parent, false);
            return new AlbumViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final AlbumViewHolder holder, int position) {
            final AlbumModel bucket = buckets.get(position);
            ImageLoader.getInstance().loadCached(holder.albumIcon.getContext(), bucket.coverPath, holder.albumIcon);
            holder.nameText.setText(bucket.displayName);
            // The count is followed by a fixed suffix string.
            holder.countText.setText(bucket.count + "张照片");
        }


        class AlbumViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView albumIcon;
            TextView nameText;
            TextView countText;

            AlbumViewHolder(View itemView) {
                super(itemView);
                albumIcon = (ImageView) itemView.findViewById(R.id.album_icon);
                nameText = (TextView) itemView.findViewById(R.id.name_tv);
                countText = (TextView) itemView.findViewById(R.id.count_tv);
                // The check icon is hidden because albums here are opened, not selected.
                View checkImage = itemView.findViewById(R.id.check_icon);
                checkImage.setVisibility(View.GONE);
                itemView.setOnClickListener(this);
                // The ripple view is optional; it is styled only if the layout contains it.
                View view = itemView.findViewById(R.id.ripple_view);
                if (view != null){
                	ViewUtil.setSelectableBackground(view);
                }
            }

            @Override
            public void onClick(View v) {
                // getAdapterPosition gives the row's current position, so the tap maps to the
                // bucket shown now.
                AlbumModel bucket = buckets.get(getAdapterPosition());
                Intent i = new Intent();
                i.putExtra("bucket_id", bucket.bucketId);
                i.putExtra("currentpath",currentPath);
                i.putExtra("bucket_name",bucket.displayName);
                i.putExtra("type", fileType);
                // Forwards the caller's from-type unchanged, using the same 24657 default as
                // onCreate.
                i.putExtra("bundle_key_local_file_from_type", getIntent().getIntExtra("bundle_key_local_file_from_type", 24657));
                // Both chooser modes open ImageChooserActivity and differ only in request code;
                // any other fromType opens ImageListActivity without waiting for a result.
                if(fromType==24659)
                {
                    i.setClass(ImageBucketActivity.this, ImageChooserActivity.class);
                    startActivityForResult(i,4106);
                }else if(fromType==24660)
                {
                    i.setClass(ImageBucketActivity.this, ImageChooserActivity.class);
                    startActivityForResult(i,4111);
                }else {
                    i.setClass(ImageBucketActivity.this, ImageListActivity.class);
                    startActivity(i);
                }
            }
        }

        public void setBuckets(List<AlbumModel> buckets) {
            this.buckets = buckets;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return buckets == null ? 0 : buckets.size();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_bucket);
        currentPath = getIntent().getStringExtra("currentpath");
        fileType = getIntent().getIntExtra("type",15);
        fromType = getIntent().getIntExtra("bundle_key_local_file_from_type",24657);
        getNavigationBar().hideRightButtons();
        getNavigationBar().showBackButton();
        getNavigationBar().setTitle(R.string.album);

        RecyclerView recyclerView = (RecyclerView) findView(R.id.list);
        // The list's own size does not change with its content.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(this));

        emptyView = findView(R.id.emptyView);
        adapter = new ImageAlbumAdapter();
        recyclerView.setAdapter(adapter);

        initialLoadDone = false;
        // Stays visible until the first load in onResume reports a result or an error.
        getNavigationBar().showLoading();

    }

    @Override
    protected void onResume() {
        // Each resume builds a fresh MediaIndex and queries it on an io thread, then applies the
        // result on the main thread, so the list follows the index as it is at every resume.
        Observable.just(this).subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).map(new Function<ImageBucketActivity, List<AlbumModel>>() {
            @Override
            public List<AlbumModel> apply(ImageBucketActivity activity) throws Exception {
                MediaIndex fileManager = new MediaIndex();
				return fileManager.getBuckets(fileType);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<AlbumModel>>() {
            @Override
            public void accept(List<AlbumModel> albumModels) throws Exception {
                adapter.setBuckets(albumModels);

                if (!initialLoadDone) {
                    getNavigationBar().hideLoading();
                    initialLoadDone = true;
                }

                // Shows the empty view when getBuckets returns no albums.
                emptyView.setVisibility(albumModels.size() == 0 ? View.VISIBLE : View.GONE);

            }
        }, new Consumer<Throwable>() {
            // On error the list keeps its previous contents; only the loading indicator is
            // cleared.
            @Override
            public void accept(Throwable throwable) throws Exception {
                if (!initialLoadDone) {
                    getNavigationBar().hideLoading();
                    initialLoadDone = true;
                }
            }
        });
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results from the two chooser requests are forwarded. For example, RESULT_OK for
        // 4111 passes the chooser's data straight to this activity's caller and closes it; a
        // cancelled result leaves the album list open.
        if(resultCode==RESULT_OK){
            switch (requestCode) {
                case 4106:
                case 4111:
                    setResult(resultCode, data);
                    finish();
                    break;
            }
        }
    }
}
