/*
 * Shows banners as text rows in a RecyclerView, keeping only those with a non-empty mobile link,
 * sorted ascending by their order value. A click on a row hands its banner to the
 * OnBannerClickListener given at construction.
 */
package com.garvatix.ifx.activity.recycle;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ifx.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BannersAdapter extends RecyclerView.Adapter<BannersAdapter.BannerViewHolder>{

    private ArrayList<ApiBannerDTO> bannersList = new ArrayList<>();
    private OnBannerClickListener listener;

    public BannersAdapter(ArrayList<ApiBannerDTO> banners, OnBannerClickListener listener){
        if (banners != null){
            addBanners(banners);
        }
        this.listener = listener;
    }

    /**
     * A null argument keeps the current list, but the adapter is still notified of a full change.
     */
    public void setData(ArrayList<ApiBannerDTO> banners) {
        if (banners != null){
            addBanners(banners);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the list rather than appending to it. Collections.sort is stable, so banners with
     * equal order keep their input order.
     */
    private void addBanners(ArrayList<ApiBannerDTO> banners) {
        bannersList.clear();
        for (ApiBannerDTO banner : banners){
            if (!TextUtils.isEmpty(banner.getMobileLink())){
                bannersList.add(banner);
            }
        }
        Collections.sort(bannersList, new Comparator<ApiBannerDTO>() {
            @Override
            public int compare(ApiBannerDTO lhs, ApiBannerDTO rhs) {
                return Integer.compare(lhs.getOrder(), rhs.getOrder());
            }
        });
    }

    @NonNull
    @Override
    public BannersAdapter.BannerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false);
        return new BannerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BannersAdapter.BannerViewHolder holder, final int position) {

        holder.bannerText.setText(bannersList.get(position).getText());
        holder.banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    listener.onBannerClick(bannersList.get(position));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return bannersList.size();
    }

    public static class BannerViewHolder extends RecyclerView.ViewHolder{

        TextView bannerText;
        RelativeLayout banner;

        BannerViewHolder(View itemView) {
            super(itemView);
            bannerText = (TextView) itemView.findViewById(R.id.banner_text);
            banner = (RelativeLayout) itemView.findViewById(R.id.banner);
        }
    }

    /**
     * Handlers may throw UnsupportedEncodingException, which the row click catches.
     */
    public interface OnBannerClickListener {
        void onBannerClick(ApiBannerDTO banner) throws UnsupportedEncodingException;
    }

}
