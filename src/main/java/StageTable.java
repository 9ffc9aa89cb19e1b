/**
 * Sound ids per group, for GameState.loadSounds and unloadSounds: 0 the menu sounds (dropped while a
 * level plays), 1 the sounds of play, 2 the stage music (loadSounds adds the level's offset from
 * levelInfo[level][11]; unloadSounds(2) clears slots 15 to 21).
 */
class StageTable {
	static final int[][] soundGroups = {{12, 13, 14}, {4, 11, 21, 24}, {15}};
}
