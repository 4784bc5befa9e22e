/*
 * Builds a stylist's profile from a JSON result: contact fields plus a gallery of images with
 * descriptions. parseDetail runs basicParse and then parseObject, which walks the gallerys array
 * once and fills several lists in step: the gallery objects, their logo URLs, their descriptions,
 * and short copies of the first two lists that hold at most the first five entries. Gallery
 * entries can later carry a softly held bitmap, which release recycles.
 */
package com.taltador.android.qis.vo;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public class StylistDetailsVO extends Response {
    private String stylistsId;
    private String name;
    private String logoUrl;
    private String email;
    private String phone;
    private String description;
    private String displayPosition;
    private List<StylistDetailsGallerysVO> gallerysList;
    /**
     * Kept in the same order as gallerysList, so index i in logoUrlList, descList and gallerysList
     * refers to the same gallery; descList has no short counterpart.
     */
    private ArrayList<String> logoUrlList;
    private ArrayList<String> descList;
    /**
     * Holds the same gallery objects as gallerysList rather than copies, so releasing an entry's
     * bitmap through either list affects both.
     */
    private List<StylistDetailsGallerysVO> shortGallerysList;
    private ArrayList<String> shortLogoUrlList;
    
    /**
     * Gallery item holding the URL and description read from JSON. Parsing never sets its bitmap;
     * only setBitmap does.
     */
    public static class StylistDetailsGallerysVO {
        private String description;
        private String logoUrl;
        /**
         * The garbage collector may clear a SoftReference under memory pressure, so get can return
         * null even after setBitmap.
         */
        private SoftReference<Bitmap> bitmap;
        public String getLogoUrl() {
            return logoUrl;
        }

        public void setLogoUrl(String logoUrl) {
            this.logoUrl = logoUrl;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public SoftReference<Bitmap> getBitmap() {
            return bitmap;
        }

        public void setBitmap(SoftReference<Bitmap> bitmap) {
            this.bitmap = bitmap;
        }
        
        /**
         * Recycles the bitmap only if the reference still holds one, then drops the reference. A
         * second call finds bitmap null and does nothing, and getBitmap returns null afterwards.
         */
        public void release() {
            Bitmap b = bitmap != null ? bitmap.get() : null;
            if(b != null) {
                b.recycle();
            }
            bitmap = null;
        }
        
    }
    
    /**
     * result must be a JSONObject; basicParse fills the shared response fields before parseObject
     * reads the stylist fields.
     */
    public static StylistDetailsVO parseDetail(Object result) {
        JSONObject jObj = (JSONObject) result;
        StylistDetailsVO store = new StylistDetailsVO();
        basicParse(store, jObj);
        parseObject(store, jObj);
        return store;
    }
    
    private static void parseObject(StylistDetailsVO voResult, JSONObject jObj) {
        voResult.stylistsId = getStringValue("stylistsId", jObj);
        voResult.name = getStringValue("name", jObj);
        voResult.email = getStringValue("email", jObj);
        voResult.phone = getStringValue("phone", jObj);
        voResult.description = getStringValue("description", jObj);
        voResult.displayPosition = getStringValue("displayPosition", jObj);
        voResult.logoUrl = getStringValue("logoUrl", jObj);
        
        // The lists are created before the gallerys check, so they are empty rather than null when
        // that key is absent.
        voResult.gallerysList = new ArrayList<StylistDetailsGallerysVO>();
        voResult.shortGallerysList = new ArrayList<StylistDetailsGallerysVO>();
        voResult.logoUrlList = new ArrayList<String>();
        voResult.shortLogoUrlList = new ArrayList<String>();
        voResult.descList = new ArrayList<String>();
        if(jObj.containsKey("gallerys")) {
            try {
                // A failure partway, such as an element that is not an object, ends the loop.
                // Entries added before it remain, and the error is only printed.
                JSONArray dealsArray = (JSONArray) jObj.get("gallerys");
                for(int i =0 ; i < dealsArray.size() ; i++ ){
                    JSONObject dObj = (JSONObject) dealsArray.get(i);
                    StylistDetailsGallerysVO dVO = new StylistDetailsGallerysVO();
                    dVO.logoUrl = getStringValue("logoUrl", dObj);
                    dVO.description = getStringValue("description", dObj);
                    voResult.logoUrlList.add(dVO.logoUrl );
                    voResult.descList.add(dVO.description ); 
                    voResult.gallerysList.add(dVO);
                    // the first five galleries also go into the short lists
                    if(i  <= 4 ){
                        voResult.shortLogoUrlList.add(dVO.logoUrl );
                        voResult.shortGallerysList.add(dVO);
                    }
                    
                }
                
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
    }

    public String getStylistsId() {
        return stylistsId;
    }

    public void setStylistsId(String stylistsId) {
        this.stylistsId = stylistsId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayPosition() {
        return displayPosition;
    }

    public void setDisplayPosition(String displayPosition) {
        this.displayPosition = displayPosition;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public List<StylistDetailsGallerysVO> getGallerysList() {
        return gallerysList;
    }

    public void setGallerysList(List<StylistDetailsGallerysVO> gallerysList) {
        this.gallerysList = gallerysList;
    }

    public ArrayList<String> getLogoUrlList() {
        return logoUrlList;
    }

    public void setLogoUrlList(ArrayList<String> logoUrlList) {
        this.logoUrlList = logoUrlList;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public ArrayList<String> getDescList() {
        return descList;
    }

    public void setDescList(ArrayList<String> descList) {
        this.descList = descList;
    }
    public List<StylistDetailsGallerysVO> getShortGallerysList() {
        return shortGallerysList;
    }

    public void setShortGallerysList(List<StylistDetailsGallerysVO> shortGallerysList) {
        this.shortGallerysList = shortGallerysList;
    }

    public ArrayList<String> getShortLogoUrlList() {
        return shortLogoUrlList;
    }

    public void setShortLogoUrlList(ArrayList<String> shortLogoUrlList) {
        this.shortLogoUrlList = shortLogoUrlList;
    }
    
}
