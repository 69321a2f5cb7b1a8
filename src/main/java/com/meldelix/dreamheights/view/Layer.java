/*
 * Entity whose children can be attached with a z-index and an integer tag, with a tag-to-child map
 * so getChildByTag can find them. The detach overrides prune that map along with the children.
 */
package com.meldelix.dreamheights.view;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;

public class Layer extends Entity
{
    /**
     * Created on first tagged attach. Each tag maps to one child: reusing a tag replaces the
     * entry, and the earlier child stays attached but can no longer be found by tag.
     */
    private Map<Integer, IEntity> mChildrenMap;
    
    public Layer()
    {
    }
    
    public void attachChild(final IEntity pEntity, int index, int tag) throws IllegalStateException
    {
        pEntity.setZIndex(index);
        super.attachChild(pEntity);
        if (mChildrenMap == null)
        {
            mChildrenMap = new HashMap<Integer, IEntity>();
        }
        mChildrenMap.put(tag, pEntity);
    }
    
    public IEntity getChildByTag(int tag)
    {
        // Returns null if no tagged child was ever attached.
        if (mChildrenMap == null)
        {
            return null;
        }
        return mChildrenMap.get(tag);
    }
    
    @Override
    public void detachChildren()
    {
        super.detachChildren();
        if (mChildrenMap != null)
        {
            mChildrenMap.clear();
        }
    }
    
    @Override
    public boolean detachChild(final IEntity pEntity)
    {
        if (mChildrenMap != null)
        {
            // values().remove deletes only the first entry that holds this entity, so an entity
            // stored under two tags keeps its other entry.
            mChildrenMap.values().remove(pEntity);
        }
        return super.detachChild(pEntity);
    }
    
    @Override
    public IEntity detachChild(final IEntityMatcher pEntityMatcher)
    {
        IEntity pEntity = super.detachChild(pEntityMatcher);
        if (mChildrenMap != null)
        {
            // When the matcher finds nothing, pEntity is null and no entry is removed.
            mChildrenMap.values().remove(pEntity);
        }
        return pEntity;
    }
    
    @Override
    public boolean detachChildren(final IEntityMatcher pEntityMatcher)
    {
        boolean result = super.detachChildren(pEntityMatcher);
        // Scans only when something was detached, and keeps only entries whose entity is still a
        // child.
        if (result && mChildrenMap != null)
        {
            // iterator can remove
            Iterator<Map.Entry<Integer, IEntity>> iter = mChildrenMap.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<Integer, IEntity> enter = iter.next();
                IEntity pEntity = enter.getValue();
                if (!mChildren.contains(pEntity))
                {
                    iter.remove();
                }
            }            
        }
        return result;
    }
}
