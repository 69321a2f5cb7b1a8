package com.meldelix.dreamheights.controller;

import com.meldelix.dreamheights.model.ResidentModel;

/**
 * ResidentController to control resident events.
 */
public class ResidentController extends CharacterController {
    
    /**
     * data model for resident.
     */
    ResidentModel mModel = null;
    
    /**
     * get ResidentModel data model.
     * 
     * @return
     *      the resident model data
     */
    public ResidentModel getModel() {
        return mModel;
    }
    
    /**
     * load the ResidentModel data model.
     * @param model
     *     the ResidentModel data
     */
    public void load(ResidentModel model) {
        // The model must be non-null, and the fields are copied before createCharacterView, which
        // may read them.
        mModel = model;
        mSkinId = mModel.k;
        mGender = mModel.getGender();
        mId = mModel.i;
        createCharacterView();
    }
}
