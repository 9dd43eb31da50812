/*
 * Declares the callbacks a game client exposes so other code can query players, readiness, state
 * and the board. The same callbacks push changes to the client: renaming or removing players,
 * moving units and changing their state, applying orders, showing timed messages, setting options
 * and labels, and the round number.
 */
package com.sellaza.vox;

import java.awt.Point;
import java.util.List;

public interface ClientListener
{
    Player getPlayer(int playerID);

    void setPlayerName(int playerID, String newName);

    void showMessage(String message, Point where, long linger);

    void moveUnit(int from, int to);

    void setUnitState(int unitID, int state, boolean show);

    void applyOrders(int oldCoreID, UnitStackGroup coreHolder, java.util.List orders);

    void removePlayer(int playerID);

    void selectPlayer(int player);

    void notifyChange(Object event);

    boolean isPlayerActive(int player);

    boolean isReady(int i);

    void refresh();

    void setOptions(Country3 options, boolean styleChanged, boolean toPort);

    void setOptionsFull(Country3 options, boolean styleChanged, boolean toPort, boolean limitFound);

    ArmyStats getState();

    VoxOptions getBoard();

    void setLabel(int player, String name);

    int getCount();

    void setRound(int i);
}
