import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.SysexMessage;

class Event extends MidiEvent{
    // slots
    // note that I am using 'addendum' and 'dependents' to carry the named attributes
    // other than 'type', 'channel', 'mark', 'intensity' and 'extent'
    MidiMessage midiMessage; // will be ShortMessage, Metamessage or SysexMessage
    ShortMessage shortMessage; // a cast version of midiMessage (or null, if type is not a shortMessage)
    Event originalEvent; // cached event rebuilt from a 'sampled...' event
    private String type;
    private int mark;
    private int intensity;
    private int extent;
    private int channel; // activated when midiMessage is not shortMessage (and ignored other than that)
    Vec addendum; // contents depend on value of type...if null, then ignore...if informational, then a vec or string continuing more about the event (depending on type)
    Vec dependents; // contents depend on value of type...if null, then ignore...if informational, then a vec or string continuing more about the event (depending on type)
    boolean isSelected = false; // normally false...work variable for selecting events and then doing something with the selection

    // etc
    private Vec settings = new Vec("[[velocity 127][tick _]]");

    // class variables

    // lookup table from shortMessage command numbers to type names
    static Vec shortMessageTypes = 
        new Vec("[[144 noteOn][128 noteOff][192 programChange][176 controlChange][224 pitchBend][160 polyPressure][208 channelPressure][242 songPositionPointer][243 songSelect][250 start][252 stop][255 systemReset][248 timingClock][246 tuneRequest]]");
    // lookup table from metaMessage type numbers to type names
    static Vec metaMessageTypes = 
        new Vec("[[0 sequenceNumber][1 text/syncEvent][2 copyrightNotice][3 sequence/trackName][4 instrumentName][5 lyrics][6 marker][7 cutPoint][32 midiChannelPrefix][47 endOfTrack][81 setTempo][84 SMPTEOffset][88 timeSignature][89 keySignature][127 sequencerSpecific]]");
    // arrangerMetaMessage types are sequencerSpecific (127) values carrying Arranger-specific data
    static Vec arrangerMetaMessageTypes =
        new Vec("samplednoteOn samplednoteOff sampledprogramChange sampledcontrolChange settingChange repeat globalSettings sample");
    static Vec controllerTypes = new Vec("[[7 volume][10 pan][91 reverb][93 chorus]]");
    static Vec controllerNames = controllerTypes.apply("tail").apply("first");

    // METHODS

    public Event(){
        // The maximum tick places a default event after any real event in a track until a tick is
        // set.
        super(new ShortMessage(), Long.MAX_VALUE);
    }

    public Event(MidiEvent ev){
        super(ev.getMessage(), ev.getTick()); // set up the MidiEvent parent class
        this.midiMessage = getMessage();  // for special treatment of short vs. meta messages
        if (midiMessage instanceof ShortMessage){
            try{
                shortMessage = (ShortMessage)midiMessage;
                int command = shortMessage.getStatus(); // command and channel, or a whole system status
                channel = shortMessage.getChannel();
                mark = shortMessage.getData1();
                intensity = shortMessage.getData2();
                type = getShortMessageType(shortMessage);
                // A noteOn with velocity 0 is treated as a noteOff, as MIDI running-status senders
                // use it; the comparison relies on the type strings being interned literals.
                if (type == "noteOn" && intensity == 0) type = "noteOff";
                extent = 0;
                // The message is rewritten with the values just read, so the ShortMessage matches
                // the fields.
                shortMessage.setMessage(command, mark, intensity);
            }
            catch (InvalidMidiDataException e){
                e.printStackTrace();
            }
        }
        else if (midiMessage instanceof MetaMessage){
            MetaMessage metaMessage = (MetaMessage)midiMessage;
            byte[] data = metaMessage.getData();
            String text = new String(data);
            Vec vec = new Vec(text);
            // Only a sequencerSpecific message whose text starts with a known Arranger type and
            // carries a Vec second becomes an Arranger event; any other meta message is kept as a
            // dependent meta event.
            if (metaMessage.getType() == 127 && arrangerMetaMessageTypes.hasMember(vec.at(0)) && vec.hasVecAt(1)){ // Arranger data carried in a sequencerSpecific message
                this.type = vec.stringAt(0);
                addendum = vec.vecAt(1);
                if (this.type == "sample"){
                    // A sample event stores its extent in the addendum, so a sample without an
                    // "extent" entry depends on what intOn returns for a missing key.
                    setExtent(addendum.intOn("extent"));
                }
                else if (this.type.startsWith("sampled")){
                    // Missing values default to 0, so a sampled event written without mark,
                    // intensity or extent still loads.
                    mark = addendum.hasIntOn("mark") ? addendum.intOn("mark") : 0;
                    intensity = addendum.hasIntOn("intensity") ? addendum.intOn("intensity") : 0;
                    extent = addendum.hasIntOn("extent") ? addendum.intOn("extent") : 0;
                    
                }
            }
            else{
                // Plain meta events are marked dependent so validateMidiMessage leaves their bytes
                // untouched.
                setDependent();
                this.type = getMetaMessageType(metaMessage);
                addendum = new Vec(toMidiString(this)); // for debugging
                // Track names are collected as they are read, once for each track name event.
                if (this.type == "sequence/trackName") Arranger.names.add(text);
            }
        }
        else if (!(midiMessage instanceof SysexMessage)){
            throw new Error("Unrecognized Midi event type");
        }
    }

    public Event(int channel, String type, long tick, int mark, int intensity, int extent, Vec addendum, Vec dependents){
        // Types not in the shortMessage table get a MetaMessage, so every Arranger-specific type
        // is carried as meta data.
        super(shortMessageTypes.keyOf(type) == null ? new MetaMessage() : new ShortMessage(), tick);
        this.type = type;
        this.mark = mark;
        this.intensity = intensity;
        this.extent = extent;
        this.addendum = addendum; // may be null
        this.dependents = dependents; // may be null
        midiMessage = getMessage();
        if (midiMessage instanceof ShortMessage) shortMessage = (ShortMessage)midiMessage;
        setTick(tick); // update tick
        // This must follow the shortMessage assignment, because setChannel writes through
        // shortMessage.
        setChannel(channel); // activates the shortMessage if needed
        // Packs type, mark, intensity and addendum into the message bytes so a new event is ready
        // to write.
        validateMidiMessage();
    }

    public Object clone(){
        // clone based on the MidiEvent clone (and not cloning the midiMessage or shortMessage);
        // a noteOn leaves its noteOff behind, and the Arranger gives the clone a noteOff of its own
        Event e = new Event(getChannel(), getType(), getTick(), getMark(), getIntensity(), getExtent(),
            addendum == null || getNoteOff() != null ? null : addendum.copy(), 
            dependents == null || dependents == Arranger.emptyVec ? dependents : dependents.copy());
        e.validateMidiMessage(); // writes the values into the midiMessage

        return e;
    }

    public void validateMidiMessage(){
        // be sure that midiMessage representative of current variables
        try{
            if (midiMessage instanceof ShortMessage) setVals(getType(), mark, intensity);
            else if (midiMessage instanceof MetaMessage){ // pack the addendum into the variable part
                String msgData = null; // null means don't bother to set the message
                // String comparisons with == in this class work only while every type string is an
                // interned literal or interned, as in getSampledEvent.
                if (type == "setTempo"){
                    Arranger.setTempoMessage(getIntensity(), (MetaMessage)midiMessage);
                    System.out.println(toMidiString(this)); // for debugging
                    msgData = null; // message already set by setTempoMessage
                }
                else if (type == "sample"){
                    // The extent is written into the addendum so the reading constructor can pull
                    // it back out of the text.
                    this.addendum.add("extent", getExtent());
                    msgData = addendum.toString(); // this will be parsed and the extent will be pulled back out
                }
                else if (type.startsWith("sampled")){
                    this.addendum.add("mark", getMark());
                    this.addendum.add("intensity", getIntensity());
                    this.addendum.add("extent", getExtent());
                    msgData = addendum.toString(); // this will be parsed and the values will be pulled back out
                }
                else if (type == "globalSettings"){
                    msgData = Arranger.main.settings.toString();
                }
                else if (isDependent()) {
                    msgData = null; // dependent, so the message is left as is
                }
                else msgData = addendum != null ? addendum.toString() : "[]"; // general situation
                if (msgData != null){
                    // as long as not decided yet to ignore the msgData, then set it in the message
                    byte[] bytes = (type + " " + msgData).getBytes();
                    ((MetaMessage)midiMessage).setMessage(0x7f, bytes, bytes.length); 
                }
            }
        }
        catch (InvalidMidiDataException e){ e.printStackTrace(); }
    }

    public Event getOriginalEvent(){
        Event result = originalEvent;
        if (result == null && type.startsWith("sampled")) {
            // For example "samplednoteOn" gives "noteOn", interned (as in getSampledEvent) for the
            // == checks below and in getNoteOff.
            String origType = type.substring(7, type.length()).intern(); // 'sampled' is 7 chars long
            result = new Event(getChannel(), origType, getTick(), getMark(), getIntensity(), getExtent(), null, null);
            if (origType == "noteOn") {
                // The matching noteOff falls extent ticks later, for example tick 480 plus extent
                // 240 gives 720.
                Event offEv = new Event(getChannel(), "noteOff", getTick() + getExtent(), getMark(), 0, 0, null, null);
                result.addendum = new Vec(offEv);
            }
            // The result is built once and cached; later changes to this event do not reach the
            // cached copy.
            originalEvent = result; // store to cache it
        }
        return result;
    }        

    static void setShortMessage(String type, int channel, int mark, int intensity, ShortMessage message){
        // set values in the shortMessage to new values
        try{
            // Values are reduced to MIDI ranges, so channel 17 becomes 1 and 130 becomes 2;
            // negative values stay negative and make setMessage fail.
            channel = channel % 16;
            mark = mark % 128;
            intensity = intensity % 128;
            int messageType = -1;
            Object messageTypeObj = shortMessageTypes.keyOf(type);
            if (messageTypeObj instanceof Integer) messageType = (Integer)messageTypeObj;
            else throw new Error("Unrecognized shortMessageType " + type);
            if (messageType >= 240) message.setMessage(messageType, mark, intensity); // a system message has no channel
            else message.setMessage(messageType, channel, mark, intensity);
        }
        catch (InvalidMidiDataException e){ e.printStackTrace(); }
    }

    public void setVals(String type, int mark, int intensity){
        this.type = type;
        this.mark = mark;
        this.intensity = intensity;
        if (midiMessage instanceof ShortMessage) setShortMessage(type, shortMessage.getChannel(), mark, intensity, shortMessage);
    }

    static Event getEndOfTrackEvent(long timeTick){
        MetaMessage msg = new MetaMessage();
        Object num = metaMessageTypes.keyOf("endOfTrack");
        byte[] data = new byte[0];
        try{
            // An end-of-track meta message has no data bytes.
            msg.setMessage(((Integer)num).intValue(), data, data.length);
        }
        catch (Exception e){ e.printStackTrace(); }
        return new Event( new MidiEvent(msg, timeTick) );
    }
    
    static boolean isEndOfTrackEvent(MidiEvent mEvent){
        boolean rslt = false;
        if (mEvent.getMessage() instanceof MetaMessage){
            MetaMessage meta = (MetaMessage)mEvent.getMessage();
            // This works by identity because lookup values come from the same parsed table
            // strings.
            rslt = metaMessageTypes.on(new Integer(meta.getType())) == "endOfTrack";
        }
        return rslt;
    }

    // Mutate all of the times with the difference specified
    void changeTick(long diff){
        setTick(getTick() + diff);
        // Dependents move with this event so their relative timing is kept.
        if (dependents instanceof Vec) for (int i = 0; i < dependents.length(); i++) ((Event)(dependents.at(i))).changeTick(diff);
    }

    int getChannel(){ 
        // A ShortMessage keeps its own channel, and the field is used only for other message
        // kinds.
        return midiMessage instanceof ShortMessage ? shortMessage.getChannel() : channel; 
    }

    String getChannelName(){
        int channel = getChannel();
        // A negative channel is shown as "_".
        return channel < 0 ? "_" : "" + channel;
    }

    void setChannel(int value){
        // only override the shortMessage if necessary
        channel = value;
        MidiMessage m = getMessage();
        if (m instanceof ShortMessage && ((ShortMessage)m).getChannel() != value){
            setShortMessage(getType(), value, mark, intensity, shortMessage);
        }
    }

    void setType(String value){ setVals(value, mark, intensity); }
    String getType(){ return type; }
    int getMark(){ return mark; }
    // also updates dependent events
    void setMark(int val){
        setVals(type, val, intensity);
        updateDependents();
    }
    public long getVal(){ 
        return getTick();
    } 
    int getExtent(){ return extent; }
    void setExtent(int val){  
        extent = val;
        // The addendum is updated only when it already holds an extent, so other addenda are left
        // unchanged.
        if (addendum instanceof Vec && addendum.hasNumOn("extent")){ addendum.add("extent", val); }
        updateDependents();
        // force the noteOff value to update according to this value
        Event noteOff = getNoteOff();
        // The linked noteOff is moved so it still ends extent ticks after this event starts.
        if (noteOff != null) noteOff.setTick(getTick() + val);
    }
    int getIntensity(){ return intensity; }
    // also updates dependent events
    void setIntensity(int val){
        setVals(type, mark, val);
        updateDependents();
    }

    /**
     * Dependence is marked by holding the shared emptyVec, not by content, so an equal but
     * separate empty Vec counts as independent.
     */
    boolean isDependent(){ return dependents == Arranger.emptyVec; }
    void setDependent(){ dependents = Arranger.emptyVec; }
    
    public void updateDependent(Event ev){
        ev.setMark(getMark());
        ev.setExtent(getExtent());
        ev.setIntensity(getIntensity());
    }

    // call to update values in dependent events (for values where something needs to be carried forward to a dependent)
    void updateDependents(){
        // A dependent event passes its values on again through setMark, setExtent and
        // setIntensity, so the update carries down a chain of dependents.
        if (dependents instanceof Vec) dependents.apply("updateDependent", this);
        Event noteOff = getNoteOff();
        if (noteOff != null) updateDependent(noteOff);
    }

    boolean isIndependent(){ return !isDependent(); }

    boolean hasDependentEvents(){
        return dependents instanceof Vec && dependents.length() > 0;
    }

    boolean isNoteType(){
        // This covers noteOn, samplednoteOn and sample.
        return type != null && (type.endsWith("noteOn") || type == "sample");
    }


    Event getSampledEvent(){ 
        Event rtn = null;
        if (type.startsWith("sampled")){
            // if it is just a reference (as pointed to by 'dependents') then return it.
            if (dependents instanceof Vec && dependents.at(0) instanceof Event){
                rtn = (Event)dependents.at(0);
            }
            else{ // if not a reference, then rebuild it from the addendum values
                rtn = new Event(getChannel(), type.substring(7, type.length()).intern(), getTick(), addendum.intOn("mark"), addendum.intOn("intensity"), addendum.intOn("extent"), new Vec(), Arranger.emptyVec);
                // After the rebuild, dependents holds the rebuilt event, so the next call returns
                // that same object.
                dependents = new Vec(rtn); // convert to the reference format
            }
        }
        return rtn;
    }


    Event getNoteOff(){
        Event event = null;
        if (type == "noteOn"){
            // A noteOn keeps its noteOff as the first element of its addendum.
            if (addendum instanceof Vec && addendum.at(0) instanceof Event){
                event = (Event)addendum.at(0);
            }
        }
        return event;
    }

    void setSelected(boolean value){ 
        isSelected = value; 
        Event noteOff = getNoteOff();
        if (noteOff != null) noteOff.isSelected = value;
    }

    /**
     * Duration is in whole measures, with the remainder dropped: extent 1000 at 480 ticks per
     * measure gives 2.
     */
    int getDuration(){ return extent/(int)Arranger.main.getTicksPerMeasure(); }
    int getMeasure(){ return Arranger.main.getMeasure(getTick()); }

    public boolean equals(Event w){
        return (
            w.getTick() == getTick() && 
            w.type == type && 
            w.mark == mark && 
            w.extent == extent && 
            w.intensity == intensity &&
            ((w.addendum == null && addendum == null) || (w.addendum != null && w.addendum.equals(addendum))) &&
            ((w.dependents == null && dependents == null) || (w.dependents != null && w.dependents.equals(dependents)))
        );
    }

    void checkDependentOrdering(){
        // sort the dependent events by tick
        if (dependents instanceof Vec && dependents != Arranger.emptyVec){
            Vec all = new Vec();
            for (int i = 0, len = dependents.length(); i < len; i++){
                Event ev = (Event)dependents.at(i);
                all.add(new Vec(ev, new Long(ev.getTick())));
            }
            // Pairs are sorted on their tick at index 1, then the events are taken back out.
            all.sort(1);
            dependents = all.apply("first");
        }
    }

    private Vec removeDependentsIn(Vec deps, int pValue){
        // -1 for pValue means all dependent matches
        Vec r = new Vec();
        if (deps instanceof Vec){
            for (int i = 0; i < deps.length(); i++){
                Object atI = deps.at(i);
                if (atI instanceof Event){
                    Event ev = (Event)atI;
                    if (ev != null){
                        if (pValue == -1 || ev.getMark() == pValue){
                            r.add(ev);
                            // The index steps back after the delete so the element that moved into
                            // slot i is still checked.
                            deps.delete(i); i--;
                        }
                    }
                }
            }
        }
        return r;
    }

    Vec removeDependents(int pValue){
        // remove all dependent events when they have pValue designated, -1 treats all as matching
        Vec r = removeDependentsIn(addendum, pValue);
        r.addAll(removeDependentsIn(dependents, pValue));
        return r;
    }

    // for adding some dependents back in, typically the reverse of removeDependents
    Vec includeDependents(Vec things){
        // A dependent event becomes independent once dependents are added to it.
        if (dependents == null || dependents == Arranger.emptyVec) dependents = new Vec();
        dependents.addAll(things);
        checkDependentOrdering();
        return things;
    }

    void updateNoteSettings(int x, int y){
        // get the intensity from the menu selection and set the event
        Vec v = settings.vecWithHead("velocity");
        // The range list is added only on the first call, when the entry still holds just its head
        // and value.
        if (v.length() == 2) { // one time populate the selection
            Vec range = new Vec();
            // Velocities run from 127 down to 1; 0 is left out, since it would act as a noteOff.
            for (int i = 127; i > 0; i--) range.add(i);
            v.setAt(range, 2);
        }        
        v.setAt(intensity, 1);
        settings.vecWithHead("tick").setAt((int)getTick() , 1);
        if (settings.showAsSettingsDialog("Note settings dialog", null, null, null, x, y, true)  == Boolean.TRUE){
            setIntensity((int)(settings.numOn("velocity")));
            setTick((long)settings.numOn("tick"));
            if (dependents != null) for (int i = 0; i < dependents.length(); i++) ((Event)(dependents.at(i))).setIntensity(getIntensity());
        }
    }
        
    static String getShortMessageType(ShortMessage msg){
        // A system message (status 240 and up) has no channel, so its whole status names it.
        int command = msg.getStatus() < 240 ? msg.getCommand() : msg.getStatus();
        String rtn = shortMessageTypes.stringOn(new Integer(command));
        if (rtn == null) rtn = "unknown";
        return rtn;
    }

    public static String getMetaMessageType(MetaMessage msg){
        String rtn = metaMessageTypes.stringOn(new Integer(msg.getType()));
        if (rtn == null) rtn = "unknownType";
        return rtn;
    }

    public static int getControllerNumber(String name){
        return (Integer)controllerTypes.keyOf(name);
    }

    // Convert a MIDI event into a midi string
    public String toMidiString(MidiEvent ev){
        long tick = ev.getTick();
        MidiMessage mess = ev.getMessage();
        String type = null;
        String rslt = null;
        if (mess instanceof ShortMessage){
            type = getShortMessageType((ShortMessage)mess);
            ShortMessage smess = (ShortMessage)mess;
            rslt = "<" + 
                tick + " " +
                type + " #" + 
                smess.getChannel() + " " + 
                smess.getData1() + " " +
                smess.getData2() + ">";
        }
        else if (mess instanceof SysexMessage){
            type = "SYSEX";
            SysexMessage smess = (SysexMessage)mess;
            rslt = "<" + 
                tick + " " +
                type + " " + smess.getStatus() + ">";
        }
        else if (mess instanceof MetaMessage){
            MetaMessage mmess = (MetaMessage)mess;
            byte[] data = mmess.getData();
            Object typeName = metaMessageTypes.on(new Integer(mmess.getType()));
            String dataValues;
            if (typeName == "setTempo"){
                dataValues = "" + Arranger.getBPMFromTempoMessage(mmess);
            }
            else if (typeName == "timeSignature" && data.length >= 4){
                dataValues = data[0]+" "+data[1]+" "+data[2]+" "+data[3];
            }
            else if (typeName == "keySignature" && data.length >= 2){
                dataValues = data[0]+" "+data[1];
            }
            else if (typeName == "sequenceNumber" && data.length >= 2){
                // The sequence number is big-endian, its bytes taken unsigned.
                dataValues = ""+((data[0] & 0xFF)*256 + (data[1] & 0xFF));
            }
            else{
                // show the raw contents
                dataValues = new String(mmess.getData());
            }
            rslt = "<" + 
                tick + " " +
                typeName + " " + dataValues + ">";
        }
        return rslt;
    }

    public String toMidiString(){
        return toMidiString(this);
    }

    // make a description of the Event (as displayed by toString) as a Vec with categorized values
    public Vec toMap(){
        Vec dat = new Vec(toString());
        final Vec fields = new Vec("tick type channel mark intensity extent addendum dependents");
        // The field names must follow the word order of toString, or the labels will be misplaced.
        for (int i = 0, len = dat.length(); i < len; i++) dat.setAt(new Vec(fields.at(i), dat.at(i)), i);    
        return dat;
    }

    public String toString(){
        String dependsDescr;
        // A dependent event is shown as "<dependent>" instead of its empty marker list.
        if (dependents == Arranger.emptyVec) dependsDescr = "<dependent>";
        else if (dependents == null) dependsDescr = "";
        else if (!dependents.hasVecAt(0)) dependsDescr = dependents.length() + "-dependents";
        else dependsDescr = dependents.toString();
        return new Vec(
            getTick() + " " +
            type + " #" + getChannelName() + " " +
            mark +
            " " + intensity + 
            " " + extent + 
            " " + (addendum == null ? "" : addendum.toString()) + 
            " " + dependsDescr
        ).toString();
    }
} // end class Event
