/*
 * Supplies the three concrete players that PlayerManager.createPlayer asks for once, on its first
 * call.
 */
package player;

public interface PlayerFactory {
    Player2 createDvbPlayer();

    Player2 createHLSPlayer();

    Player2 createMultiPlayer();
}
