package com.raltatia.ui.video;

/**
 * The video library's entry: the top-level categories, under the categories tab.
 */
public class TopLevelCategoriesActivity extends CategoryListingActivity {
}
