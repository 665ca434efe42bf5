/*
 * Finds which properties of a data collection or data object carry a given attribute value, either
 * returning the name of the first match or building a map from attribute names to matching
 * property names. Each lookup scans either every property of the collection, walking indexes
 * through getPropertyCount and PropertyName, or only the names in a supplied PropData list. It
 * reads the attribute with FieldPropertyValue and compares it as a parsed boolean or as an exact
 * string. Object variants take property names from the object's owner collection but read
 * attribute values from the object itself. Every method catches any exception, prints its stack
 * trace and falls back to null.
 */
package com.pelvera.ui.runtime;

import android.text.TextUtils;

import com.pelvera.properties.AttributeData;
import com.pelvera.properties.PropData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xone.runtime.core.XoneDataCollection;
import xone.runtime.core.XoneDataObject;
import xone.utils.StringUtils;

/**
 * Only static helpers with no shared state, so calls are independent of each other and of their
 * order.
 */
public class XoneRuntimeUtils {    
    
    /**
     * Passes bAll as false, so only listProps is searched; a null listProps throws inside the try
     * and yields null.
     */
    public static String getPropFromAttrValue(XoneDataCollection coll,List<PropData> listProps,String AttrName, boolean AttrValue,boolean defaultValue){
        return getPropFromAttrValue(coll,listProps,AttrName, AttrValue, defaultValue,false);
    }
    
    /**
     * Returns the first property whose attribute, parsed as a boolean, equals AttrValue, or null
     * when none matches or AttrName is empty.
     */
    public static String getPropFromAttrValue(XoneDataCollection coll,List<PropData> listProps,String AttrName, boolean AttrValue,boolean defaultValue, boolean bAll){
        String propertyName = null;
        try {
            if(!TextUtils.isEmpty(AttrName) && coll!=null){
                if(bAll){
                    for (int i=0;i<coll.getPropertyCount();i++){
                        // defaultValue is the fallback handed to ParseBoolValue for the raw
                        // attribute text, so it decides how properties without a usable value
                        // compare.
                        boolean defValue = StringUtils.ParseBoolValue(coll.FieldPropertyValue(coll.PropertyName(i), AttrName),defaultValue);
                        if(defValue==AttrValue){
                            propertyName=coll.PropertyName(i);                            
                            // Stops at the first hit, so with bAll set the lowest property index
                            // wins and later matches are ignored.
                            break;   
                        }   
                    }
                }else{
                    // Here the order of listProps sets priority, and properties not in the list
                    // are never considered.
                    for (int i=0;i<listProps.size();i++){
                        boolean _boolDefault = StringUtils.ParseBoolValue(coll.FieldPropertyValue(listProps.get(i).getPropName(), AttrName),defaultValue);
                        if(_boolDefault==AttrValue){
                            propertyName=listProps.get(i).getPropName();                            
                            break;   
                        }   
                    }                    
                }                                
            }    
        }catch (Exception e) {
            // Assignment is followed at once by break, so an exception can only come before a
            // match and the method returns null.
            e.printStackTrace();            
        }
        return propertyName;
    }
    
    /**
     * String form of the lookup, again restricted to listProps.
     */
    public static String getPropFromAttrValue(XoneDataCollection coll,List<PropData> listProps,String AttrName, String AttrValue){
        return getPropFromAttrValue(coll,listProps,AttrName, AttrValue,false);
    }
    
    public static String getPropFromAttrValue(XoneDataCollection coll,List<PropData> listProps,String AttrName, String AttrValue, boolean bAll){
        String propertyName = null;
        try {
            if(!TextUtils.isEmpty(AttrName) && coll!=null){
                if(bAll){
                    for (int i=0;i<coll.getPropertyCount();i++){
                        // A null AttrValue never matches, so the method returns null; equals is
                        // case-sensitive and is false for a null attribute value.
                        if(AttrValue!=null && AttrValue.equals(coll.FieldPropertyValue(coll.PropertyName(i), AttrName))){
                            propertyName=coll.PropertyName(i);                            
                            break;   
                        }   
                    }
                }else{
                    for (int i=0;i<listProps.size();i++){
                        if(AttrValue!=null && AttrValue.equals(coll.FieldPropertyValue(listProps.get(i).getPropName(), AttrName))){
                            propertyName=listProps.get(i).getPropName();                            
                            break;   
                        }   
                    }                    
                }                                
            }    
        }catch (Exception e) {
            e.printStackTrace();            
        }
        return propertyName;
    }
    
    public static String getPropFromObjectAttrValue(XoneDataObject objItem,List<PropData> listProps,String AttrName,boolean AttrValue,boolean defaultValue){
        return getPropFromObjectAttrValue(objItem,listProps,AttrName,AttrValue,defaultValue,false);
    }
    
    /**
     * Property names come from the owner collection, but values are read per object, so two
     * objects of one collection can give different answers.
     */
    public static String getPropFromObjectAttrValue(XoneDataObject objItem,List<PropData> listProps,String AttrName,boolean AttrValue,boolean defaultValue, boolean bAll){
        String propertyName = null;
        try {
            if(!TextUtils.isEmpty(AttrName) && objItem!=null){
                if(bAll){
                    // A null owner collection throws here and the catch turns it into a null
                    // result.
                    for (int i=0;i<objItem.getOwnerCollection().getPropertyCount();i++){
                        boolean defValue = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(objItem.getOwnerCollection().PropertyName(i), AttrName),defaultValue);
                        if(defValue==AttrValue){
                            propertyName=objItem.getOwnerCollection().PropertyName(i);                            
                            break;   
                        }   
                    }
                }else{
                    for (int i=0;i<listProps.size();i++){
                        boolean _boolDefault = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(listProps.get(i).getPropName(), AttrName),defaultValue);
                        if(_boolDefault==AttrValue){
                            propertyName=listProps.get(i).getPropName();                            
                            break;   
                        }   
                    }                    
                }                                
            }    
        }catch (Exception e) {
            e.printStackTrace();            
        }
        return propertyName;
    }
    
    
    public static String getPropFromObjectAttrValue(XoneDataObject objItem,List<PropData> listProps,String AttrName,String AttrValue){
        return getPropFromObjectAttrValue(objItem,listProps,AttrName,AttrValue,false);
    }
    
    /**
     * Same string comparison as the collection form, with values read from objItem.
     */
    public static String getPropFromObjectAttrValue(XoneDataObject objItem,List<PropData> listProps,String AttrName,String AttrValue, boolean bAll){
        String propertyName = null;
        try {
            if(!TextUtils.isEmpty(AttrName) && objItem!=null){
                if(bAll){
                    for (int i=0;i<objItem.getOwnerCollection().getPropertyCount();i++){
                        if(AttrValue!=null && AttrValue.equals(objItem.FieldPropertyValue(objItem.getOwnerCollection().PropertyName(i), AttrName))){
                            propertyName=objItem.getOwnerCollection().PropertyName(i);                            
                            break;   
                        }   
                    }
                }else{
                    for (int i=0;i<listProps.size();i++){
                        if(AttrValue!=null && AttrValue.equals(objItem.FieldPropertyValue(listProps.get(i).getPropName(), AttrName))){
                            propertyName=listProps.get(i).getPropName();                            
                            break;   
                        }   
                    }                    
                }                                
            }    
        }catch (Exception e) {
            e.printStackTrace();            
        }
        return propertyName;
    }
    
    
    /**
     * Maps each attribute name in listAttr to a matching property name; every property is tested
     * against every attribute.
     */
    public static Map<String,String> getListPropFromObjectAttrValue(XoneDataObject objItem,List<AttributeData> listAttr, boolean bisBool){
        Map<String, String> mapProps = null;
        try {
           // Returns null, not an empty map, when either argument is null; with no matches the
           // result is an empty map.
           if(listAttr!=null && objItem!=null){    
                mapProps = new HashMap<String, String>();
                for (int i=0;i<objItem.getOwnerCollection().getPropertyCount();i++){
                    for(AttributeData data:listAttr){
                        // Each AttributeData chooses its own comparison: boolValue against the
                        // parsed attribute, or strDefault against the raw text.
                        if(data.isBoolValue){
                            boolean defValue = StringUtils.ParseBoolValue(objItem.FieldPropertyValue(objItem.getOwnerCollection().PropertyName(i), data.Name),data.boolDefault);
                            if(defValue==data.boolValue){
                                // put overwrites, so the last matching property wins; if
                                // properties A then B both match attribute x, the map ends with x
                                // mapped to B.
                                mapProps.put(data.Name, objItem.getOwnerCollection().PropertyName(i));
                            }  
                        }else{
                            // TextUtils.equals is null-safe, so a null strDefault matches a null
                            // attribute value.
                            if(TextUtils.equals(objItem.FieldPropertyValue(objItem.getOwnerCollection().PropertyName(i), data.Name), data.strDefault)){                 
                                mapProps.put(data.Name, objItem.getOwnerCollection().PropertyName(i));
                            }
                        }
                    }
                }    
            }      
        }catch (Exception e) {
           // Any partial map built before the failure is dropped, so callers see either a complete
           // map or null.
           mapProps = null;
            e.printStackTrace();            
        }        
        return mapProps;
    }    
    
    
    /**
     * Collection form of the map lookup; unlike the object form it keeps all matches instead of
     * the last one.
     */
    public static Map<String,String> getListPropFromObjectAttrValue(XoneDataCollection coll,List<AttributeData> listAttr, boolean bisBool){
        Map<String, String> mapProps = null;
        try {
           if(listAttr!=null && coll!=null){    
                mapProps = new HashMap<String, String>();
                // Several matching properties for one attribute are joined with ";"
                for (int i=0;i<coll.getPropertyCount();i++){
                    for(AttributeData data:listAttr){
                        if(data.isBoolValue){
                            boolean defValue = StringUtils.ParseBoolValue(coll.FieldPropertyValue(coll.PropertyName(i), data.Name),data.boolDefault);
                            if(defValue==data.boolValue){
                                if(mapProps.containsKey(data.Name)){
                                    // Appends to the names already stored; if properties A and B
                                    // match attribute x in index order, the value becomes "A;B".
                                    StringBuilder bld = new StringBuilder(mapProps.get(data.Name));
                                    bld.append(";");
                                    bld.append(coll.PropertyName(i));
                                    mapProps.put(data.Name, bld.toString());
                                }else{
                                    mapProps.put(data.Name, coll.PropertyName(i));    
                                }                                
                            }  
                        }else{
                            // Same string test as the object form, applied to the collection's own
                            // attribute values.
                            if(TextUtils.equals(coll.FieldPropertyValue(coll.PropertyName(i), data.Name), data.strDefault)){                 
                                if(mapProps.containsKey(data.Name)){
                                    StringBuilder bld = new StringBuilder(mapProps.get(data.Name));
                                    bld.append(";");
                                    bld.append(coll.PropertyName(i));
                                    mapProps.put(data.Name, bld.toString());
                                }else{
                                    mapProps.put(data.Name, coll.PropertyName(i));    
                                } 
                            }
                        }
                    }
                }    
            }      
        }catch (Exception e) {
           // As in the object form, any failure discards the whole map and returns null.
           mapProps = null;
            e.printStackTrace();            
        }        
        return mapProps;
    }  

}
