/*
 * Defines the shopping-cart avatar. Mesh file names get a "carter_" prefix before the shared
 * avatar code handles them, and each named body or cart part gets a fixed order value. The order
 * values are the ordinals of CarterMeshOrder, so the sequence of the enum alone decides how parts
 * rank against each other.
 */
package com.meldelix.dreamheights.mesh;

import com.meldelix.dreamheights.model.AvatarSkinIDParser;

import org.andengine.opengl.shader.ShaderProgram;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class CarterAvatar extends TowerAnimatedAvatar{

	/**
	 * Ordinals run from 0 for Mesh_carter_shadow to 25 for Mesh_cart_wheel_right_bottom. Inserting
	 * or moving a constant shifts the order value of every part after it.
	 */
	public enum CarterMeshOrder{
		Mesh_carter_shadow,
	    Mesh_carter_bare_leg_L,
	    Mesh_carter_bare_leg_R,
	    Mesh_carter_hair_back,
	    Mesh_carter_leg_L,
	    Mesh_carter_leg_R,
	    Mesh_carter_bare_arm_L,
	    Mesh_carter_arm_L,
	    Mesh_carter_bare_tops,
	    Mesh_carter_tops,
	    Mesh_carter_bare_arm_R,
	    Mesh_carter_arm_R,
	    Mesh_carter_head,
	    Mesh_carter_hair,
	    Mesh_carter_expression,
	    Mesh_carter_beard,
	    Mesh_carter_glasses,
	    Mesh_carter_hat,
	    
		/**
		 * Cart parts start at ordinal 18, after all body, hair and accessory parts.
		 */
		Mesh_cart_wheel_left_top,
        Mesh_cart_wheel_right_top,
        Mesh_cart_back,
        Mesh_cart_fly_good,
        Mesh_cart_goods,//cart_boxes
        Mesh_cart_front,
        Mesh_cart_wheel_left_bottom,
        Mesh_cart_wheel_right_bottom,        

		/**
		 * Ordinal 26, equal to the number of part slots before it. No mesh name maps to it.
		 */
		ShoppingCarterMeshCount
	}	
	public CarterAvatar(boolean bNoAnimation, TowerMeshCache pTowerMeshCache, TowerMeshTextureCache pTowerMeshTextureCache,VertexBufferObjectManager pVertexBufferObjectManager, ShaderProgram pShaderProgram)
	{
		super(bNoAnimation, pTowerMeshCache, pTowerMeshTextureCache, pVertexBufferObjectManager, pShaderProgram);
	}

	/**
	 * Prefixes the name, so "tops" becomes "carter_tops", then passes the result and the gender on
	 * to the superclass.
	 */
	@Override
	public String modifyMeshName(String meshFileWithExtension, final AvatarSkinIDParser.Gender pSourceGender)
	{
		meshFileWithExtension = "carter_" + meshFileWithExtension;
 
		return super.modifyMeshName( meshFileWithExtension, pSourceGender );
	}

	/**
	 * Matches the exact, case-sensitive name against a fixed list. For example, "cart_01" gives
	 * Mesh_cart_front, ordinal 23, and "cart_wheel_003" gives Mesh_cart_wheel_left_top, ordinal
	 * 18.
	 */
	@Override
	public int getMeshOrder( String meshName )
	{
		// Any name not in the list keeps 0, the same value as "cart_shadow", so an unrecognised
		// part ranks with the shadow.
		int nOrder = 0;
    	
		// The cart front and the bottom wheels get higher ordinals (23 to 25) than the cart back
		// and the top wheels (18 to 20).
		if( meshName.equals("cart_01") )	// ShoppingCart
			nOrder = CarterMeshOrder.Mesh_cart_front.ordinal();	
		else if( meshName.equals("cart_boxes") )	// ShoppingCart
			nOrder = CarterMeshOrder.Mesh_cart_goods.ordinal();	
		else if( meshName.equals("cart_box_fly") ) 
			nOrder = CarterMeshOrder.Mesh_cart_fly_good.ordinal();
		else if( meshName.equals("cart_wheel_002") ) 	
			nOrder = CarterMeshOrder.Mesh_cart_wheel_right_bottom.ordinal();
		else if( meshName.equals("cart_wheel_001") ) 	
			nOrder = CarterMeshOrder.Mesh_cart_wheel_left_bottom.ordinal();
		
		else if( meshName.equals("cart_02") )	// ShoppingCart
			nOrder = CarterMeshOrder.Mesh_cart_back.ordinal();	
		else if( meshName.equals("cart_wheel_004") ) 	
			nOrder = CarterMeshOrder.Mesh_cart_wheel_right_top.ordinal();
		else if( meshName.equals("cart_wheel_003") ) 	
			nOrder = CarterMeshOrder.Mesh_cart_wheel_left_top.ordinal();        	
		
    	else if( meshName.equals("hat") ) 	
    		nOrder = CarterMeshOrder.Mesh_carter_hat.ordinal();
    	else if( meshName.equals("glasses") ) 
    		nOrder = CarterMeshOrder.Mesh_carter_glasses.ordinal(); 
    	else if( meshName.equals("beard") ) 
    		nOrder = CarterMeshOrder.Mesh_carter_beard.ordinal();
    	else if( meshName.equals("expression") ) 	
    		nOrder = CarterMeshOrder.Mesh_carter_expression.ordinal();
    	else if( meshName.equals("hair") ) 
    		nOrder = CarterMeshOrder.Mesh_carter_hair.ordinal(); 
    	else if( meshName.equals("head") ) 
    		nOrder = CarterMeshOrder.Mesh_carter_head.ordinal();
    	else if( meshName.equals("bare_arm_r") ) 	
    		nOrder = CarterMeshOrder.Mesh_carter_bare_arm_R.ordinal();
    	else if( meshName.equals("tops") ) 
    		nOrder = CarterMeshOrder.Mesh_carter_tops.ordinal(); 
    	else if( meshName.equals("arm_r") ) 
    		nOrder = CarterMeshOrder.Mesh_carter_arm_R.ordinal();
    	else if( meshName.equals("arm_l") ) 	
    		nOrder = CarterMeshOrder.Mesh_carter_arm_L.ordinal();
    	else if( meshName.equals("bare_arm_l") ) 
    		nOrder = CarterMeshOrder.Mesh_carter_bare_arm_L.ordinal(); 
    	else if( meshName.equals("bare_tops") ) 
    		nOrder = CarterMeshOrder.Mesh_carter_bare_tops.ordinal();
    	else if( meshName.equals("leg_r") ) 	
    		nOrder = CarterMeshOrder.Mesh_carter_leg_R.ordinal();
    	else if( meshName.equals("leg_l") ) 
    		nOrder = CarterMeshOrder.Mesh_carter_leg_L.ordinal(); 
    	else if( meshName.equals("hair_back") ) 
    		nOrder = CarterMeshOrder.Mesh_carter_hair_back.ordinal();
    	else if( meshName.equals("bare_leg_r") ) 	
    		nOrder = CarterMeshOrder.Mesh_carter_bare_leg_R.ordinal();		
    	else if( meshName.equals("bare_leg_l") ) 
    		nOrder = CarterMeshOrder.Mesh_carter_bare_leg_L.ordinal(); 	
    	
    	else if( meshName.equals("cart_shadow") ) 
    		nOrder = CarterMeshOrder.Mesh_carter_shadow.ordinal(); 	
   	    
		// A null name fails on the first equals call and never reaches this return.
		return nOrder;
	}	
	
}
