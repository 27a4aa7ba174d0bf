package dalmetix.System;

// An alternative recognizer handed to DrivesMediator's protected constructor. It declares no members: the
// controllers are still those DeviceRecognizer finds in the system.
public interface IRecognizer
{
}
