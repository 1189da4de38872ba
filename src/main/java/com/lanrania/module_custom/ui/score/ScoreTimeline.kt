/*
 * Builds a playback timeline from a score project by walking bars in play order and turning each
 * part's notes into sound events and cursors with absolute start and end times in seconds and
 * ticks. A running time and tick offset carry across bars, so ties can cross barlines. Each bar's
 * tempo segments drive every time conversion through elapsed, which also yields a beat grid and a
 * tempo list.
 */
package com.lanrania.module_custom.ui.score

/**
 * 按乐谱表情、速度、移调展开绝对时间。
 */
data class ScoreTimeline(
    val events: List<ScoreSoundEvent>,
    val duration: Double,
    val beats: List<Double>,
    val cursors: List<ScoreCursor>,
    val tempos: List<ScoreTempo>,
    val ticks: Int
) {
    companion object {
        fun build(p:ScoreProject, speed:Int=100, transpose:Int=0): ScoreTimeline {
            require(speed in 25..200)
            p.validate()
            val ev=mutableListOf<ScoreSoundEvent>(); val cur=mutableListOf<ScoreCursor>(); val beats=mutableListOf<Double>(); val tempos=mutableListOf<ScoreTempo>(); val parts=p.parts()
            // openTies maps a part index to the last tied-capable note id and its event; rests,
            // grace notes and ornaments clear it so that a later note never extends them.
            val openTies=mutableMapOf<Int,Pair<String,ScoreSoundEvent>>(); var t=0.0; var tick=0
            for(bi in ScoreEditing.playOrder(p)){
                val ticks=p.expectedTicks(bi)
                val fullestTicks=parts.maxOf{part->part.bars.getOrNull(bi)?.notes?.sumOf{n->n.ticks} ?: 0}
                // A bar lasts the longer of its expected length and its fullest part, so overfull
                // bars are never cut short.
                val len=maxOf(ticks,fullestTicks)
                // The inherited tempo sits at offset 0; associateBy keeps the last entry per
                // offset, so a bar's own change at 0 replaces it, and changes at or past the bar
                // end are dropped.
                val tempoEvents=(listOf(ScoreTempoChange(0,p.tempoAt(bi)))+(p.bars.getOrNull(bi)?.tempoChanges ?: emptyList())).filter{it.offset < len}.associateBy{it.offset}.toSortedMap().values.toList()
                tempoEvents.forEach { tc ->
                    val actualBpm = (tc.bpm*speed/100).coerceIn(1, 500)
                    val barBeats = p.bars.getOrNull(bi)?.beats?.takeIf { it > 0 } ?: p.beats
                    val unit = p.bars.getOrNull(bi)?.beatUnit?.takeIf { it > 0 } ?: p.beatUnit
                    tempos.add(ScoreTempo(tick + tc.offset, actualBpm, barBeats, unit))
                }
                var off=0
                // One beat mark every 480 ticks, which elapsed treats as one beat.
                while(off < len){ beats+=t+elapsed(tempoEvents,speed,off); off+=480 }
                parts.forEachIndexed{pi,part->
                    var noteOff=0; val bar=part.bars.getOrNull(bi) ?: return@forEachIndexed
                    bar.notes.forEachIndexed{ni,n->
                        val s=t+elapsed(tempoEvents,speed,noteOff); val e=t+elapsed(tempoEvents,speed,noteOff+n.ticks); cur+=ScoreCursor(pi,bi,ni,s,e)
                        if(n.degree > 0){
                            val prev=openTies[pi]
                            val drums = part.notation == "节奏谱"
                            val pitches = if (drums) ScorePerformance.drums(n) else listOf(n.midi(p.key)+transpose)+n.extraPitches.map{it+transpose}
                            require(pitches.all { it in 0..127 }) { "试听移调超出音高范围" }
                            if(n.graces.isNotEmpty()){
                                val steal = ScoreGraceNotes.stolenTicks(n)
                                // sortedBy puts before-graces first, since false sorts ahead of
                                // true.
                                val ordered = n.graces.sortedBy { it.after == true }
                                val beforeTicks = steal*ordered.count{it.after != true}/ordered.size
                                ordered.forEachIndexed{gi,g->
                                    val afterBase = if(g.after==true) n.ticks-steal else 0
                                    // Each grace gets an equal slice of the stolen ticks, indexed
                                    // across the whole list; with 480 ticks, 120 stolen, one
                                    // before and one after: before 0–60, main 60–420, after
                                    // 420–480.
                                    val gs=afterBase+gi*steal/ordered.size; val ge=afterBase+(gi+1)*steal/ordered.size
                                    val notePitches=(listOf(g.note().midi(p.key))+ (g.extraPitches?: emptyList())).map{it+transpose}
                                    require(notePitches.all { it in 0..127 }) { "倚音试听移调超出音域" }
                                    val base = tick + noteOff
                                    ev+=ScoreSoundEvent(pi,bi,ni,t+elapsed(tempoEvents,speed,noteOff+gs),t+elapsed(tempoEvents,speed,noteOff+ge),notePitches,part.instrument,
                                        base+gs,base+ge,velocity=n.velocity,notationStart=false)
                                }
                                val mainOff=noteOff+beforeTicks; val baseTick = tick + noteOff
                                ev+=ScoreSoundEvent(pi,bi,ni,t+elapsed(tempoEvents,speed,mainOff),t+elapsed(tempoEvents,speed,n.ticks+noteOff-steal+beforeTicks),pitches,part.instrument,
                                    baseTick+beforeTicks,baseTick+n.ticks-steal+beforeTicks,velocity=n.velocity)
                                openTies.remove(pi)
                            } else if (n.ornament != 0) {
                                val strokeBase = tick + noteOff
                                // Only the first stroke is marked as the notation start.
                                ScoreOrnaments.strokes(n,p.key,transpose).forEachIndexed { index, stroke ->
                                    ev += ScoreSoundEvent(pi,bi,ni,t+elapsed(tempoEvents,speed,noteOff+stroke.offset),
                                        t+elapsed(tempoEvents,speed,noteOff+stroke.offset+stroke.length),stroke.pitches,
                                        part.instrument,strokeBase+stroke.offset,strokeBase+stroke.offset+stroke.length,
                                        velocity=n.velocity, notationStart=index==0)
                                }
                                // Extra pitches on an ornamented note sustain for the full note
                                // length under the strokes.
                                if(n.extraPitches.isNotEmpty())ev+=ScoreSoundEvent(pi,bi,ni,s,e,n.extraPitches.map{it+transpose},
                                    part.instrument,tick+noteOff,tick+noteOff+n.ticks,velocity=n.velocity,notationStart=false)
                                openTies.remove(pi)
                            } else {
                                // A tie merges only for non-drum, technique-free notes with the
                                // same pitch set, a seamless join, and a tie link from the
                                // previous note to this one.
                                if(!drums && n.technique.isBlank() && prev !=null && prev.second.technique.isBlank() && prev.second.pitches.sorted()==pitches.sorted()
                                    && kotlin.math.abs(prev.second.end-s)<0.0001 && p.links.any{l->l.start==prev.first && l.end==n.id && l.kind=="tie"}){
                                    // The earlier event is lengthened in place, and the entry now
                                    // carries this note's id so that a further tie can chain.
                                    prev.second.end=e; prev.second.endTick=tick+noteOff+n.ticks; openTies[pi]=n.id to prev.second
                                } else {
                                    val event=ScoreSoundEvent(pi,bi,ni,s,e,pitches,part.instrument,tick+noteOff,tick+noteOff+n.ticks,
                                        drums,n.technique,n.techniqueInterval,n.velocity)
                                    ev+=event; openTies[pi]=n.id to event
                                }
                            }
                        } else {
                            openTies.remove(pi)
                        }
                        noteOff+=n.ticks
                    }
                }
                // Times are relative to the bar start, so the bar's length is added to both
                // running counters after all parts are done.
                t+=elapsed(tempoEvents,speed,len); tick+=len
            }
            // Playback longer than 600 seconds is rejected after the full build.
            require(t<=600.0){"播放最长 10 分钟，请选择局部小节"}
            return ScoreTimeline(ev,t,beats,cur,tempos,tick)
        }

        /**
         * Changes must be sorted with the first at offset 0, or ticks before it are not counted.
         */
        private fun elapsed(changes:List<ScoreTempoChange>,speed:Int,tick:Int):Double{
            var s=0.0
            changes.forEachIndexed{i,c->
                val end=minOf(tick,changes.getOrNull(i+1)?.offset?:tick)
                // Each segment runs up to the next change or to tick; 480 ticks at 120 bpm and
                // speed 100 give 0.5 s, and at speed 50 they give 1.0 s.
                if(end>c.offset)s+=(end-c.offset)*60.0/c.bpm/480.0/(speed/100.0)
            }
            return s
        }
    }
}
