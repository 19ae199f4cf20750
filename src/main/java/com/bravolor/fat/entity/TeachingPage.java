/*
 * One page of a paged post list: the current page number, the total page count and that page's Bbs
 * entries, with accessors only; the list stays null until it is set.
 */
package com.bravolor.fat.entity;

import com.bravolor.sdk.entity.Bbs;

import java.util.List;

/**
 * One page of teaching posts (get_bbs_list answer).
 */
public class TeachingPage {

    private int currentPage;
    private int totalPage;
    private List<Bbs> list;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public List<Bbs> getList() {
        return list;
    }

    public void setList(List<Bbs> list) {
        this.list = list;
    }
}
