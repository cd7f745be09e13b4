/*
 * Shows a bottom sheet grid of share targets built from a list of Intents: each cell shows the
 * label and icon of the first activity that resolves its Intent, and tapping a cell starts that
 * Intent and closes the sheet. newInstance stores the list both in static fields and in the
 * fragment arguments. onAttach reloads the list, the package manager and the screen density, and
 * the adapter reads those static fields. The grid gets one column per item, up to four.
 */
package vg.angels.affizongenerator;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 共有先アプリをグリッド表示するボトムシート
 *
 */

public class ItemListDialogFragment extends BottomSheetDialogFragment {

    /**
     * These fields are static, so all instances share them. onAttach() sets them again from the
     * arguments that newInstance() gives, so a sheet that the system restores gets its list back.
     */
    private static PackageManager packageManager;
    /**
     * Indexed both by adapter position and by the id given to each cell's text view, so the order
     * of this list is the grid order.
     */
    private static List<Intent> intents;
    /**
     * Screen density, used to turn the 48 dp icon size into pixels.
     */
    private static float density;

    private static final int GRID_MAX_SPAN_COUNT = 4;

    public static ItemListDialogFragment newInstance(PackageManager pm, List<Intent> intentList) {
        ItemListDialogFragment fragment = new ItemListDialogFragment();
        packageManager = pm;
        intents = intentList;
        Bundle args = new Bundle();
        // Copied into an ArrayList because the Bundle stores one; the arguments outlive
        // re-creation of the fragment.
        args.putParcelableArrayList("intents", new ArrayList<>(intentList));
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragment と Activity が関連付けられたときに呼び出される。
     * アイコンサイズ計算用に画面密度を保持し、引数から Intent のリストを復元する。
     *
     * @param context Activity または Application Context を提供する
     */
    @Override
    public void onAttach(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        packageManager = context.getPackageManager();
        // Must run before onViewCreated builds the adapter, because the adapter takes its item
        // count from this list when it is constructed.
        intents = getArguments().getParcelableArrayList("intents");
        super.onAttach(context);
    }

    /**
     * Fragment の UI を生成するときに呼び出される。
     * レイアウトをインフレートして返す。
     *
     * @param inflater LayoutInflater オブジェクト
     * @param container 親 View
     * @param savedInstanceState 保存された状態
     * @return インフレートした View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        /* 所定のインテントが処理可能なアクティビティのリストを提供 */
        RecyclerView recyclerView = view.findViewById(R.id.list);
        ItemAdapter itemAdapter = new ItemAdapter();
        // Example: 3 intents give 3 columns in one row, and 7 intents give 4 columns over two
        // rows.
        int spanCount = Math.min(itemAdapter.getItemCount(), GRID_MAX_SPAN_COUNT);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        recyclerView.setAdapter(itemAdapter);

        /* setItemClickListenerは関数の引数にインターフェースを取る */
        itemAdapter.setOnItemClickListener((View v) -> {
            // The clicked view's id was set to its position in onBindViewHolder, so it indexes
            // straight into the intent list.
            startActivity(intents.get(v.getId()));
            dismiss();
        });
    }

    private static class ItemAdapter extends RecyclerView.Adapter<ViewHolder> {

        public View.OnClickListener listener;
        /**
         * Fixed when the adapter is built; later changes to the static list do not change the
         * count.
         */
        private final int mItemCount = intents.size();

        /** queryIntentActivities に渡すフラグ。SDK 23 以上では MATCH_ALL を使う */
        private int appsFlag = PackageManager.MATCH_DEFAULT_ONLY;

        ItemAdapter() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // MATCH_DEFAULT_ONLY limits results to activities in the default category; from
                // SDK 23, MATCH_ALL replaces it and asks the platform not to filter the results.
                appsFlag = PackageManager.MATCH_ALL;
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            //リストからx番目のIntentを取得する
            Intent intent = intents.get(position);
            // Each intent must resolve to at least one activity; only the first match supplies the
            // label and the icon.
            ResolveInfo resolve = packageManager.queryIntentActivities(intent, appsFlag).get(0);
            holder.text.setText(resolve.loadLabel(packageManager));
            Drawable icon = resolve.loadIcon(packageManager);

            int size = (int) (48 * density);
            // setCompoundDrawables draws with the bounds as given, so they must be set; at density
            // 2.0 the icon is 96 by 96 pixels.
            icon.setBounds(0, 0, size, size);

            // 上下左右のドローアブルの設定ができる。今回は上部にのみドローアブルを置く
            holder.text.setCompoundDrawables(null, icon, null,null);

            // The position doubles as the view id so the click listener can find the intent;
            // because views are recycled, it is set again on every bind.
            holder.text.setId(position);
            // Delegates to the listener given to setOnItemClickListener, which onViewCreated sets
            // right after attaching the adapter.
            holder.text.setOnClickListener(v -> listener.onClick(v));
        }

        @Override
        public int getItemCount() {
            return mItemCount;
        }

        /**
         * 外部のクラスからのsetOnItemClickListenerで受け取ったリスナをフィールドにセットする。
         *
         * @param listener View.OnClickListener インターフェースの実装
         */
        public void setOnItemClickListener(View.OnClickListener listener) {
            this.listener = listener;
        }
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_item_list_dialog_item, parent, false));
            // The cell layout must contain a TextView with id text, which shows both the label and
            // the icon.
            text = itemView.findViewById(R.id.text);
        }
    }
}
