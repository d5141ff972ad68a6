package com.teltano.mondico.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Every category built with a mnemonic registers itself in a static map, which Card uses to
 * resolve categories from JSON and parcels. A later category with the same mnemonic replaces the
 * earlier map entry.
 */
public class Category {

    private String name;
    private String mnemonic;
    private List<Category> listSubCategory;
    private List<Card> listCardDefault;
    private List<Card> listCardPerso;

    private static HashMap<String, Category> collection = new HashMap<String, Category>();

    /**
     * Used for sub-categories, which have no mnemonic and are never registered in the map.
     */
    private Category(String name){
        this.name = name;
        listCardDefault = new ArrayList<>();
        listCardPerso = new ArrayList<>();

    }

    /**
     * Create a new category
     * @param name : name of category
     * @param mnemonic : mnemonic of cagetory
     */
    public Category(String name, String mnemonic){
        this(name);
        this.mnemonic = mnemonic;
        collection.put(mnemonic, this);
    }

    /**
     * Return liste of card (created from json, default)
     * @return
     */
    public List<Card> getListCardDefault() {

        // Once setSubCategory has made sub-categories, a new merged list is built and sorted on
        // every call, so changes to the returned list are not kept. Otherwise the stored list
        // itself is returned.
        if(listSubCategory != null && !listSubCategory.isEmpty()){
            //todo créer la liste au moment du setsubcategory
            List<Card> listCardAll = new ArrayList<>();
            for (Category category: listSubCategory) {
                listCardAll.addAll(category.getListCardDefault());
            }
            Collections.sort(listCardAll, ALPHABETICAL_ORDER);
            return listCardAll;
        } else {
            return listCardDefault;
        }

    }

    /**
     * Return all liste of card (perso and default)
     * @return
     */
    public ArrayList<Card> getAllCard(){
        ArrayList<Card> listAllCard = new ArrayList<>();
        listAllCard.addAll(listCardPerso);
        // Personal cards come first, followed by default cards.
        listAllCard.addAll(getListCardDefault());

        return listAllCard;
    }

    //todo méthode récurisvie pour récupérer la sous sous catégorie
    public Category getSubCategoryByName(String name) {

        // listSubCategory is null until setSubCategory has run. Returns null when no sub-category
        // has this name.
        for (Category category: listSubCategory){
            if(category.getName().equals(name)){
                return category;
            }
        }

        return null;
    }

    public void setSubCategory(List<String> listSubCategory, List<Card> listCard){
            this.listSubCategory = new ArrayList<>();

        // Below 3 names, every card goes into the default list and no sub-categories exist, which
        // getListCardDefault checks.
        if(listSubCategory.size() < 3){
            setListCardDefault(listCard);
        } else{

            //Creation de la liste des sous catégories
            for (String subCategoryName : listSubCategory) {
                if(subCategoryName.equals("all")){
                    continue;
                }
                this.listSubCategory.add(new Category(subCategoryName));
            }

            for (Card card : listCard) {
                // Cards without a sub-category become personal cards. Cards whose sub-category
                // matches no name are not stored anywhere.
                if (card.getSubCategory() == null) {
                    listCardPerso.add(card);
                }else{
                    for (Category category : this.listSubCategory) {
                        if (category.getName().equals(card.getSubCategory())) {
                            // Sub-categories never have sub-categories of their own, so this
                            // returns their stored list and add() changes it.
                            category.getListCardDefault().add(card);
                        }
                    }
                }
            }
        }
    }

    public String getMnemonic(){
        return mnemonic;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setListCardDefault(List<Card> listCard) {
        this.listCardDefault = listCard;

    }

    public void setListCardPerso(List<Card> listCardPerso) {
        this.listCardPerso = listCardPerso;
    }

    public  void addCardToTopOfList(Card newCard) {
        this.listCardPerso.add(0, newCard);
    }
    public static Category getCategory(String mnemonic){
        return collection.get(mnemonic);
    }

    public List<Category> getListSubCategory() {
        return listSubCategory;
    }

    public List<Card> getListCardPerso() {
        return listCardPerso;
    }

    /**
     * Comparator use to order alphabetically card from listCard
     */
    public static Comparator<Card> ALPHABETICAL_ORDER = new Comparator<Card>() {
        // Compares case-insensitively first, then case-sensitively to break ties, so "Apple" sorts
        // before "apple". Texts must be non-null.
        public int compare(Card card1, Card card2) {
            String card1Text = card1.getText();
            String card2Text = card2.getText();
            int res = String.CASE_INSENSITIVE_ORDER.compare(card1Text, card2Text);
            if (res == 0) {
                res = card1Text.compareTo(card2Text);
            }
            return res;
        }
    };

}
