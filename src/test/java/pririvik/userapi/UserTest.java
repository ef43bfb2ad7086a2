package pririvik.userapi;

import cn.nukkit.Player;
import cn.nukkit.event.Event;
import cn.nukkit.event.HandlerList;
import cn.nukkit.nbt.tag.CompoundTag;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pririvik.userapi.event.UserAddExpEvent;
import pririvik.userapi.event.UserFriendEvent;
import pririvik.userapi.event.UserFriendRequestEvent;
import pririvik.userapi.event.UserLevelUpEvent;
import pririvik.userapi.exception.InsufficientMoneyException;
import pririvik.userapi.exception.MaxListException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;
import static pririvik.userapi.TestServer.SERVER;
import static pririvik.userapi.TestServer.listen;

class UserTest {
    @BeforeAll
    static void startServer() {
        // Touching TestServer runs its static setup before any UserAPI call.
        TestServer.start();
    }

    @AfterEach
    void removeListeners() {
        // Cancelling listeners would otherwise leak into later tests.
        HandlerList.unregisterAll();
    }

    static User newUser() {
        // A random UUID is unknown, so getUser creates a fresh user and no test shares one.
        return UserAPI.getUser(UUID.randomUUID());
    }

    @Test
    void newUserHasDefaultsAndSavedValuesReadBack() {
        User user = newUser();
        assertEquals(1000.0, user.getMoney());
        assertEquals(1, user.getLevel());
        // Level 1 needs 15 exp.
        assertEquals(15, user.getLevelUpExp());
        assertEquals(5, user.getMaxFriends());

        User friend = newUser();
        User requester = newUser();
        user.setMoney(0);
        // Worked example: 20 exp at level 1 spends 15 to reach level 2, leaving 5. Level 2 then
        // needs 30, and allExp keeps the whole 20.
        user.addExp(20);
        user.addHaveTag("vip");
        user.setSelectTag("vip");
        user.setDiscordId(42L);
        user.getFriends().add(friend);
        user.getFriendRequests().add(requester);
        user.save(false);

        // Constructed directly, so values come from the saved data rather than the cache.
        User loaded = new User(user.getUniqueId());
        assertEquals(0.0, loaded.getMoney());
        assertEquals(2, loaded.getLevel());
        assertEquals(5, loaded.getExp());
        assertEquals(20, loaded.getAllExp());
        assertEquals(30, loaded.getLevelUpExp());
        assertEquals(List.of("vip"), loaded.getHaveTags());
        assertEquals("vip", loaded.getSelectTag());
        assertEquals(42L, loaded.getDiscordId());
        assertEquals(Set.of(friend), loaded.getFriends());
        assertEquals(Set.of(requester), loaded.getFriendRequests());
    }

    @Test
    void moneyMovesAndInsufficientMoneyLeavesBothBalances() throws Exception {
        User payer = newUser();
        User payee = newUser();
        // Payer: 1000 + 500 - 300 - 200 = 1000. Payee: 1000 + 200 = 1200.
        payer.addMoney(500);
        payer.reduceMoney(300);
        payer.payment(payee, 200);
        assertEquals(1000.0, payer.getMoney());
        assertEquals(1200.0, payee.getMoney());

        // 1000.5 is half more than the balance. A failed payment or reduction changes neither
        // balance.
        assertSame(payer, assertThrows(InsufficientMoneyException.class, () -> payer.payment(payee, 1000.5)).getUser());
        assertThrows(InsufficientMoneyException.class, () -> payer.reduceMoney(1000.5));
        assertEquals(1000.0, payer.getMoney());
        assertEquals(1200.0, payee.getMoney());
    }

    @Test
    void friendRequestsAreSentDeniedAndAcceptedAndFriendsDeleted() throws Exception {
        User alice = newUser();
        User bob = newUser();
        alice.sendFriendRequest(bob);
        assertEquals(Set.of(alice), bob.getFriendRequests());
        assertEquals(Set.of(), alice.getFriendRequests());
        bob.denyFriendRequest(alice);
        assertEquals(Set.of(), bob.getFriendRequests());

        alice.sendFriendRequest(bob);
        bob.acceptFriendRequest(alice);
        assertEquals(Set.of(), bob.getFriendRequests());
        assertEquals(Set.of(bob), alice.getFriends());
        assertEquals(Set.of(alice), bob.getFriends());
        // Mutual friend references must not make toString fail.
        assertDoesNotThrow(alice::toString);

        alice.deleteFriend(bob);
        assertEquals(Set.of(), alice.getFriends());
        assertEquals(Set.of(), bob.getFriends());
    }

    @Test
    void fullFriendListsThrowMaxListException() {
        User alice = newUser();
        User bob = newUser();
        alice.sendFriendRequest(bob);
        alice.setMaxFriends(0);
        // The exception names whichever side's list is full.
        assertSame(alice, assertThrows(MaxListException.class, () -> bob.acceptFriendRequest(alice)).getUser());
        alice.setMaxFriends(5);
        bob.setMaxFriends(0);
        assertSame(bob, assertThrows(MaxListException.class, () -> bob.acceptFriendRequest(alice)).getUser());
        // A failed accept leaves the request pending and both friend lists empty.
        assertEquals(Set.of(alice), bob.getFriendRequests());
        assertEquals(Set.of(), alice.getFriends());
        assertEquals(Set.of(), bob.getFriends());
    }

    @Test
    void cancelledFriendEventsLeaveTheListsAsTheyWere() throws Exception {
        User alice = newUser();
        User bob = newUser();
        User carol = newUser();
        alice.sendFriendRequest(bob);
        alice.sendFriendRequest(carol);
        carol.acceptFriendRequest(alice);

        // Cancelling UserFriendEvent blocks both the accept and the delete.
        listen(UserFriendEvent.class, Event::setCancelled);
        bob.acceptFriendRequest(alice);
        alice.deleteFriend(carol);
        assertEquals(Set.of(alice), bob.getFriendRequests());
        assertEquals(Set.of(carol), alice.getFriends());
        assertEquals(Set.of(alice), carol.getFriends());

        // Cancelling UserFriendRequestEvent blocks both the deny and the send.
        listen(UserFriendRequestEvent.class, Event::setCancelled);
        bob.denyFriendRequest(alice);
        User dave = newUser();
        alice.sendFriendRequest(dave);
        assertEquals(Set.of(alice), bob.getFriendRequests());
        assertEquals(Set.of(), dave.getFriendRequests());
    }

    @Test
    void saveOfAnOnlinePlayerWithoutASavedNameGoesIntoThePlayersData() {
        User user = newUser();
        Player player = mock(Player.class);
        // The save writes into this tag, so it must exist.
        player.namedTag = new CompoundTag();
        when(SERVER.getPlayer(user.getUniqueId())).thenReturn(Optional.of(player));
        user.setMoney(7);
        user.save(false);
        assertEquals(7.0, player.namedTag.getCompound("userapi.user").getDouble("money"));
        // The player's own data is saved too.
        verify(player).save(false);
    }

    @Test
    void addExpFiresEventsAndLevelsUp() {
        List<Event> events = new ArrayList<>();
        listen(UserAddExpEvent.class, events::add);
        listen(UserLevelUpEvent.class, events::add);
        User user = newUser();

        // 10 is below the 15 needed, so there is no level-up and the result is false.
        assertFalse(user.addExp(10));
        // Now 50 in total: 15 reaches level 2, 30 more reaches level 3, and 5 is left toward 60.
        // Returns true when a level is gained.
        assertTrue(user.addExp(40));
        assertEquals(3, user.getLevel());
        assertEquals(5, user.getExp());
        assertEquals(60, user.getLevelUpExp());
        assertEquals(50, user.getAllExp());
        assertEquals(List.of(10, 40), events.stream().filter(UserAddExpEvent.class::isInstance).map(event -> ((UserAddExpEvent) event).getExp()).toList());
        // One level-up event fires per level gained, in order.
        assertEquals(List.of(2, 3), events.stream().filter(UserLevelUpEvent.class::isInstance).map(event -> ((UserLevelUpEvent) event).getLevel()).toList());
    }

    @Test
    void cancelledEventsStopLevelUpsAndExp() {
        User user = newUser();
        listen(UserLevelUpEvent.class, Event::setCancelled);
        // The timeout catches a level-up loop that would otherwise keep retrying a cancelled
        // event.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> user.addExp(100));
        assertEquals(1, user.getLevel());
        // With every level-up cancelled, all 100 exp stays at level 1.
        assertEquals(100, user.getExp());

        listen(UserAddExpEvent.class, Event::setCancelled);
        // A cancelled add event adds nothing to exp or allExp and returns false.
        assertFalse(user.addExp(5));
        assertEquals(100, user.getExp());
        assertEquals(100, user.getAllExp());
    }
}
