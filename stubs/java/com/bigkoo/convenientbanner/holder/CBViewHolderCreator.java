/*
 * Stand-in for the ConvenientBanner library's CBViewHolderCreator (com.bigkoo:convenientbanner):
 * makes a new Holder for each page the banner builds.
 */
package com.bigkoo.convenientbanner.holder;

public interface CBViewHolderCreator<H>
{
	H createHolder();
}
