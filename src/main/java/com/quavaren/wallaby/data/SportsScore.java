/*
 * Immutable value object for one game's score line: the sport, name, alias and score for each
 * team, the game date and time as strings, and final or pregame flags.
 */
package com.quavaren.wallaby.data;

public class SportsScore {
    public final String _sportName;

    public final String _homeTeamName;
    public final String _homeTeamAlias;
    public final String _homeTeamScore;

    public final String _awayTeamName;
    public final String _awayTeamAlias;
    public final String _awayTeamScore;

    public final String _gameDate;
    public final String _gameTime;
    public final boolean _isFinal;
    public final boolean _isPregame;

    /**
     * The parameter order differs from the field order: the two flags come before the time and
     * date, and the time comes before the date. Swapping these string arguments would compile
     * without error.
     */
    public SportsScore(String sportName, String homeTeamName, String homeTeamAlias, String homeTeamScore,
                       String awayTeamName, String awayTeamAlias, String awayTeamScore,
                       boolean isFinal, boolean isPregame,
                       String gameTime, String gameDateAsString) {

        _sportName = sportName;

        _homeTeamName = homeTeamName;
        _homeTeamAlias = homeTeamAlias;
        _homeTeamScore = homeTeamScore;

        _awayTeamName = awayTeamName;
        _awayTeamAlias = awayTeamAlias;
        _awayTeamScore = awayTeamScore;

        _isFinal = isFinal;
        _isPregame = isPregame;
        _gameTime = gameTime;
        _gameDate = gameDateAsString;
    }
}
