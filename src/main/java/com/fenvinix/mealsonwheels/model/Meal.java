/*
 * Holds one meal on a delivery: a temperature code, a type code, pack and meal counts, recipient
 * details and a no-meal flag. The label methods turn the two codes into display text, mostly
 * through the Context's string resources but with a few fixed English strings, and getColor turns
 * them into a hex color string. Temperature usually decides first: frozen, HDG and Nav Center
 * meals are settled before the type is looked at. Codes outside the defined constants fall to a
 * default branch in every lookup except getMealTypeLabel, which returns null for them.
 */
package com.fenvinix.mealsonwheels.model;

import android.content.Context;

import com.fenvinix.mealsonwheels.R;

public class Meal {

    /**
     * Temperature code, one of the TEMP_ constants 10 to 14; every label and color method reads
     * it.
     */
    private int temp;
    /**
     * Meal type code, one of the TYPE_ constants 0 to 3; the TEMP_ codes use 10 to 14, so the two
     * sets never collide.
     */
    private int type;
    private int packs;
    private int mealNum;
    private String gender;
    private String language;
    private String deliveryInstructions;
    /**
     * Cleared by the constructor; only setNoMeal changes it.
     */
    private boolean noMeal;


    public static final int TYPE_RG = 0;
    public static final int TYPE_LS = 1;
    public static final int TYPE_DB = 2;
    public static final int TYPE_MS = 3;

    public static final int TEMP_HOT = 10;
    public static final int TEMP_CHILL = 11;
    public static final int TEMP_FROZEN = 12;
    public static final int TEMP_HDG = 13;
    public static final int TEMP_NAV_CENTER = 14;



    /**
     * Only temperature and type are required; packs and mealNum start at 0 and the string fields
     * at null until their setters run.
     */
    public Meal(int temp, int type){
        this.temp = temp;
        this.type = type;
        noMeal = false;
    }



    public int getType(){
        return this.type;
    }
    public void setType(int type){
        this.type = type;
    }

    public String getMealTypeLabel(Context context){
        String mealType;
        // RG, LS and MS come from string resources, DB is a fixed English word, and any other code
        // yields null, so callers must handle a null label.
        switch (type){
            case TYPE_RG:
                mealType = context.getString(R.string.mealRegular);
                break;
            case TYPE_LS:
                mealType = context.getString(R.string.mealLS);
                break;
            case TYPE_DB:
                mealType = "Diabetic";
                break;
            case TYPE_MS:
                mealType = context.getString(R.string.mealMS);
                break;
            default:
                mealType = null;
        }
        return mealType;
    }
    public String getColorLabel(Context context){
        String colorType;
        // A frozen meal is labelled brown whatever its type; otherwise RG is green, LS and DB
        // share teal, and MS or any unknown type falls to yellow.
        if(temp==TEMP_FROZEN){
            colorType = context.getString(R.string.colorBrown);
        }else{
            switch (type) {
                case TYPE_RG:
                    colorType = context.getString(R.string.colorGreen);
                    break;
                case TYPE_LS:
                    colorType = context.getString(R.string.colorTeal);
                    break;
                case TYPE_DB:
                    colorType = context.getString(R.string.colorTeal);
                    break;
                default:
                    colorType = context.getString(R.string.colorYellow);
                    break;
            }
        }
        return colorType;
    }
    public String getColor(){
        String color;
        // Branches first on frozen, then on type, returning literal hex strings; within each
        // branch LS and DB share a value, and MS or an unknown type gets the same value in both
        // branches.
        if(temp==TEMP_FROZEN){
            switch (type) {
                case TYPE_RG:
                    color = "#784c2b";
                    break;
                case TYPE_LS:
                    color = "#f7112c";
                    break;
                case TYPE_DB:
                    color = "#f7112c";
                    break;
                default:
                    color = "#f9e949";
                    break;
            }
        }else{
            switch (type) {
                case TYPE_RG:
                    color = "#63bd54";
                    break;
                case TYPE_LS:
                    color = "#00817f";
                    break;
                case TYPE_DB:
                    color = "#00817f";
                    break;
                default:
                    color = "#f9e949";
                    break;
            }
        }
        return color;
    }

    public String getTempString(Context context){
        String temperature = "";
        // FROZEN has no break before default, so frozen and any unrecognised temperature both read
        // tempFrozen; HDG and Nav Center return fixed strings, not resources.
        switch(temp){
            case TEMP_HOT:
                temperature = context.getString(R.string.tempHot);
                break;
            case TEMP_CHILL:
                temperature = context.getString(R.string.tempChill);
                break;
            case TEMP_HDG:
                temperature = "HDG";
                break;
            case TEMP_NAV_CENTER:
                temperature = "Nav Center";
                break;
            case TEMP_FROZEN:
            default:
                temperature = context.getString(R.string.tempFrozen);
                break;
        }
        return temperature;
    }

    public String getTypeString(Context context){
        // This local shadows the type field, which is why the switches below read this.type.
        String type = "";
        // Frozen meals pick a text per type, HDG and Nav Center use one text each whatever the
        // type, and every other temperature, chill and unknown codes included, uses the hot texts.
        // In both type switches MS and any unknown type share the MS text; for example temp 11
        // with type 2 returns driverDetHotDB.
        if(temp==TEMP_FROZEN){
            switch (this.type){
                case TYPE_RG:
                    type = context.getString(R.string.driverDetFrozenRg);
                    break;
                case TYPE_LS:
                    type = context.getString(R.string.driverDetFrozenLSDB);
                    break;
                case TYPE_DB:
                    type = context.getString(R.string.driverDetFrozenDB);
                    break;
                case TYPE_MS:
                default:
                    type = context.getString(R.string.driverDetFrozenMS);
                    break;
            }
        }else if(temp==TEMP_HDG){
            type = context.getString(R.string.driverDetHdg);
        }else if(temp == TEMP_NAV_CENTER){
            type = context.getString(R.string.driverDetNavCenter);
        }else{
            switch (this.type){
                case TYPE_RG:
                    type = context.getString(R.string.driverDetHotRg);
                    break;
                case TYPE_LS:
                    type = context.getString(R.string.driverDetHotLSDB);
                    break;
                case TYPE_DB:
                    type = context.getString(R.string.driverDetHotDB);
                    break;
                case TYPE_MS:
                default:
                    type = context.getString(R.string.driverDetHotMS);
                    break;
            }
        }
        return type;
    }


    public int getMealNum() {
        return mealNum;
    }

    public void setMealNum(int mealNum) {
        this.mealNum = mealNum;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDeliveryInstructions() {
        return deliveryInstructions;
    }

    public void setDeliveryInstructions(String deliveryInstructions) {
        this.deliveryInstructions = deliveryInstructions;
    }


    public int getTemp() {
        return temp;
    }

    public void setTemp(int temp) {
        this.temp = temp;
    }


    public int getPacks() {
        return packs;
    }

    public void setPacks(int packs) {
        this.packs = packs;
    }

    public boolean isNoMeal() {
        return noMeal;
    }

    public void setNoMeal(boolean noMeal) {
        this.noMeal = noMeal;
    }
}
