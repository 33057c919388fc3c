/*
 * Builds five fixed lookup tables, indexed by level 0 to 4, that map aa keys to pj entries, plus a
 * list of entries flagged as standard ids. The static initializer fills each table in level order
 * and appends it to levelTables. After that no shown method changes the tables or the list. lookup
 * picks the table for the level and searches it by key. isStandardId checks membership only in the
 * list built while level 3 is filled.
 */
package com.rsa.cryptoj.o;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ph
{
  /**
   * Element i is the table for level i; it is filled only by the init methods, which must run in
   * ascending order.
   */
  private static final List<Map<aa, pj>> levelTables;
  private static final Map<aa, pj> level0Table = new HashMap<>();
  private static final Map<aa, pj> level1Table = new HashMap<>();
  private static final Map<aa, pj> level2Table = new HashMap<>();
  private static final Map<aa, pj> level3Table = new HashMap<>();
  private static final Map<aa, pj> level4Table = new HashMap<>();
  /**
   * Holds only entries passed to addStandardId, so registering at level 3 by a plain put does not
   * make an entry a standard id.
   */
  private static final List<pj> standardIds = new ArrayList<>();
  /**
   * These constants are the valid indexes into levelTables, so MAX_LEVEL matches the last of the
   * five tables.
   */
  public static final int LEVEL_0 = 0;
  public static final int LEVEL_1 = 1;
  public static final int LEVEL_2 = 2;
  public static final int LEVEL_3 = 3;
  public static final int LEVEL_4 = 4;
  public static final int MAX_LEVEL = 4;

  // Unknown keys are not registered; a fresh entry is built for them instead.
  public static pj lookup(int level, aa key)
  {
    // A level below 0 or above 4 makes ArrayList.get throw IndexOutOfBoundsException rather than
    // fall back to a fresh entry.
    pj entry = levelTables.get(level).get(key);
    if (entry == null)
      entry = new pj(key, true);
    return entry;
  }

  public static pj lookup(int level, String key)
  {
    // The key is wrapped in a new aa, so a hit depends on aa's equals and hashCode matching the
    // stored key, not on object identity.
    return lookup(level, new aa(key));
  }

  public static boolean isStandardId(pj entry)
  {
    // List.contains compares with equals and scans the list in order, one entry at a time.
    return standardIds.contains(entry);
  }

  private static void initLevel0()
  {
    // Each entry is stored under the key its own c() returns; a later put with an equal key
    // replaces the earlier value in the HashMap.
    level0Table.put(pj.cy.c(), pj.cy);
    level0Table.put(pj.cz.c(), pj.cz);
    level0Table.put(pj.cA.c(), pj.cA);
    level0Table.put(pj.cB.c(), pj.cB);
    level0Table.put(pj.cC.c(), pj.cC);
    level0Table.put(pj.cD.c(), pj.cD);
    level0Table.put(pj.cE.c(), pj.cE);
    level0Table.put(pj.cF.c(), pj.cF);
    level0Table.put(pj.cG.c(), pj.cG);
    level0Table.put(pj.cH.c(), pj.cH);
    level0Table.put(pj.cI.c(), pj.cI);
    level0Table.put(pj.cJ.c(), pj.cJ);
    level0Table.put(pj.cK.c(), pj.cK);
    level0Table.put(pj.cL.c(), pj.cL);
    level0Table.put(pj.cM.c(), pj.cM);
    level0Table.put(pj.cN.c(), pj.cN);
    level0Table.put(pj.cO.c(), pj.cO);
    level0Table.put(pj.cP.c(), pj.cP);
    level0Table.put(pj.cQ.c(), pj.cQ);

    // These keys all resolve to the cQ entry.
    level0Table.put(pj.cR.c(), pj.cQ);

    level0Table.put(pj.cS.c(), pj.cQ);
    level0Table.put(pj.cT.c(), pj.cQ);
    level0Table.put(pj.cU.c(), pj.cQ);
    level0Table.put(pj.cV.c(), pj.cQ);
    level0Table.put(pj.cW.c(), pj.cQ);

    level0Table.put(pj.cX.c(), pj.cQ);
    level0Table.put(pj.cY.c(), pj.cY);
    // ArrayList.add(index, e) throws unless index is at most the current size, so level 0 must be
    // added first, while the list is empty.
    levelTables.add(0, level0Table);
  }

  private static void initLevel1()
  {
    // cy and cF are also in the level 0 table, so the same object is returned from both levels.
    level1Table.put(pj.cy.c(), pj.cy);
    level1Table.put(pj.cF.c(), pj.cF);
    level1Table.put(pj.cZ.c(), pj.cZ);
    level1Table.put(pj.db.c(), pj.db);
    levelTables.add(1, level1Table);
  }

  private static void initLevel2()
  {
    level2Table.put(pj.dc.c(), pj.dc);
    level2Table.put(pj.dd.c(), pj.dd);
    level2Table.put(pj.de.c(), pj.de);
    level2Table.put(pj.df.c(), pj.df);
    levelTables.add(2, level2Table);
  }

  // Registers the entry at level 3 and marks it as a standard id.
  private static void addStandardId(pj entry)
  {
    // An entry is first added to the map and then recorded in the list, so every standard id is
    // also found by a level 3 lookup.
    level3Table.put(entry.c(), entry);
    standardIds.add(entry);
  }

  private static void initLevel3()
  {
    addStandardId(pj.V);
    addStandardId(pj.W);
    addStandardId(pj.X);
    addStandardId(pj.Y);
    addStandardId(pj.Z);

    addStandardId(pj.aa);
    addStandardId(pj.ab);

    addStandardId(pj.ac);
    addStandardId(pj.ad);
    addStandardId(pj.ae);
    addStandardId(pj.af);

    addStandardId(pj.aj);
    addStandardId(pj.ai);
    addStandardId(pj.ak);
    addStandardId(pj.al);
    addStandardId(pj.am);
    addStandardId(pj.an);
    addStandardId(pj.ao);

    // The entries below are reachable through level 3 lookups, but isStandardId returns false for
    // them.
    level3Table.put(pj.P.c(), pj.P);
    level3Table.put(pj.Q.c(), pj.Q);
    level3Table.put(pj.R.c(), pj.R);
    level3Table.put(pj.S.c(), pj.S);
    level3Table.put(pj.T.c(), pj.T);
    level3Table.put(pj.U.c(), pj.U);
    level3Table.put(pj.ba.c(), pj.ba);
    level3Table.put(pj.bb.c(), pj.bb);

    level3Table.put(pj.bd.c(), pj.bd);
    level3Table.put(pj.bc.c(), pj.bc);
    level3Table.put(pj.be.c(), pj.be);
    level3Table.put(pj.bf.c(), pj.bf);

    level3Table.put(pj.bp.c(), pj.bp);
    level3Table.put(pj.bq.c(), pj.bq);

    level3Table.put(pj.br.c(), pj.br);
    level3Table.put(pj.bs.c(), pj.bs);
    level3Table.put(pj.bt.c(), pj.bt);
    level3Table.put(pj.bu.c(), pj.bu);
    level3Table.put(pj.bv.c(), pj.bv);
    level3Table.put(pj.bw.c(), pj.bw);
    level3Table.put(pj.bx.c(), pj.bx);
    level3Table.put(pj.by.c(), pj.by);

    level3Table.put(pj.bB.c(), pj.bB);

    level3Table.put(pj.bz.c(), pj.bz);
    level3Table.put(pj.bA.c(), pj.bA);

    level3Table.put(pj.ap.c(), pj.ap);
    level3Table.put(pj.aq.c(), pj.aq);
    level3Table.put(pj.ar.c(), pj.ar);
    level3Table.put(pj.as.c(), pj.as);
    level3Table.put(pj.at.c(), pj.at);
    level3Table.put(pj.au.c(), pj.au);
    level3Table.put(pj.av.c(), pj.av);
    level3Table.put(pj.aw.c(), pj.aw);
    level3Table.put(pj.ax.c(), pj.ax);
    level3Table.put(pj.ay.c(), pj.ay);
    level3Table.put(pj.az.c(), pj.az);
    level3Table.put(pj.aA.c(), pj.aA);

    level3Table.put(pj.aH.c(), pj.aH);
    level3Table.put(pj.aI.c(), pj.aI);

    level3Table.put(pj.aJ.c(), pj.aJ);
    level3Table.put(pj.aJ.c(), pj.aJ);
    level3Table.put(pj.aL.c(), pj.aL);
    level3Table.put(pj.aM.c(), pj.aM);
    level3Table.put(pj.aN.c(), pj.aN);
    level3Table.put(pj.aO.c(), pj.aO);

    level3Table.put(pj.aS.c(), pj.aS);
    level3Table.put(pj.aT.c(), pj.aT);
    level3Table.put(pj.aU.c(), pj.aU);
    level3Table.put(pj.aV.c(), pj.aV);
    level3Table.put(pj.aW.c(), pj.aW);
    level3Table.put(pj.aX.c(), pj.aX);
    level3Table.put(pj.aY.c(), pj.aY);
    level3Table.put(pj.aZ.c(), pj.aZ);
    // Three tables already precede this one, so index 3 appends at the end of the list.
    levelTables.add(3, level3Table);
  }

  private static void initLevel4()
  {
    level4Table.put(pj.di.c(), pj.di);
    level4Table.put(pj.dj.c(), pj.dj);
    level4Table.put(pj.dh.c(), pj.dh);
    level4Table.put(pj.dg.c(), pj.dg);
    level4Table.put(pj.dk.c(), pj.dk);

    // These four entries are also registered at level 2, so both levels resolve these keys to the
    // same objects.
    level4Table.put(pj.dc.c(), pj.dc);
    level4Table.put(pj.dd.c(), pj.dd);
    level4Table.put(pj.de.c(), pj.de);
    level4Table.put(pj.df.c(), pj.df);
    levelTables.add(4, level4Table);
  }

  static
  {
    // The capacity of 5 only reserves space, and the list starts with size 0 until each init
    // method appends its table.
    levelTables = new ArrayList<>(5);

    // The calls run in this order because each one adds its table at an index equal to the list's
    // size at that moment.
    initLevel0();
    initLevel1();
    initLevel2();
    initLevel3();
    initLevel4();
  }
}
